/* Stand-in for the outside SDK class com.bytedance.apm.logging.ApmLogger (debug log of the performance monitor); only the members this project calls. */
package com.bytedance.apm.logging;

import android.util.Log;

public class ApmLogger {
    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
