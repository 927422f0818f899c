/* Stand-in for the outside SDK class com.bytedance.snare.e (crash reporter's startup marks); only the members this project calls. */
package com.bytedance.snare;

import android.os.SystemClock;

public class e {
    private static volatile long sMarkD;
    private static volatile long sMarkE;

    /** Marks the point before the delegate application is created. */
    public static void d() {
        sMarkD = SystemClock.elapsedRealtime();
    }

    /** Marks the point after the delegate application is attached. */
    public static void e() {
        sMarkE = SystemClock.elapsedRealtime();
    }

    public static long getMarkD() {
        return sMarkD;
    }

    public static long getMarkE() {
        return sMarkE;
    }
}
