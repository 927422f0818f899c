/* Stand-in for the outside SDK class com.bytedance.apm.internal.ApmDelegate (internal state of the performance monitor); only the members this project calls. */
package com.bytedance.apm.internal;

public class ApmDelegate {
    private static final ApmDelegate INSTANCE = new ApmDelegate();

    public static ApmDelegate a() {
        return INSTANCE;
    }

    /** A state switch of the monitor; this stand-in never turns it on. */
    public boolean l() {
        return false;
    }
}
