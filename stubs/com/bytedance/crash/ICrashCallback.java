/* Stand-in for the outside SDK interface com.bytedance.crash.ICrashCallback (crash notification); only the members this project implements. */
package com.bytedance.crash;

public interface ICrashCallback {
    void onCrash(CrashType crashType, String crash, Thread thread);
}
