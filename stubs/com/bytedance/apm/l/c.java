/* Stand-in for the outside SDK class com.bytedance.apm.l.c (per-type sampling switches of the performance monitor); only the members this project calls. */
package com.bytedance.apm.l;

public class c {
    /** Whether the given collection type (e.g. "cpu") is sampled; no sampling config here, so never. */
    public static boolean d(String type) {
        return false;
    }
}
