/* Stand-in for the outside SDK class com.bytedance.snare.e (crash reporter's startup marks, used in its reports; this stand-in reports nothing, so it keeps no marks); only the members this project calls. */
package com.bytedance.snare;

public class e {
    /** Marks the point before the delegate application is created. */
    public static void d() {
    }

    /** Marks the point after the delegate application is attached. */
    public static void e() {
    }
}
