/* Stand-in for the outside SDK class com.bytedance.article.common.monitor.stack.ExceptionMonitor (reports caught exceptions that should not happen); only the members this project calls. */
package com.bytedance.article.common.monitor.stack;

import android.util.Log;

public class ExceptionMonitor {
    private static final String TAG = "ExceptionMonitor";

    public static void ensureNotReachHere(Throwable throwable) {
        Log.w(TAG, "ensureNotReachHere", throwable);
    }

    public static void ensureNotReachHere(Throwable throwable, String message) {
        Log.w(TAG, "ensureNotReachHere: " + message, throwable);
    }
}
