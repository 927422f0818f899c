/* Stand-in for the outside SDK class com.bytedance.crash.o (crash SDK state); only the members this project calls. */
package com.bytedance.crash;

public class o {
    /** True once Npth.init has run. */
    public static boolean e() {
        return Npth.isInit();
    }
}
