/* Stand-in for the outside SDK class com.bytedance.crash.b_2 (reports a caught exception); only the members this project calls. */
package com.bytedance.crash;

import android.util.Log;

public class b_2 {
    /** Records a caught exception in the log; nothing is uploaded by this stand-in. */
    public static void a(Throwable throwable, String message) {
        Log.w("npth", "caught exception: " + message, throwable);
    }
}
