/* Stand-in for the outside SDK class com.bytedance.mira.log.MiraLogger (plugin framework logger over android.util.Log); only the members this project calls. */
package com.bytedance.mira.log;

import android.util.Log;

public class MiraLogger {
    private static final String TAG = "mira";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg, Throwable throwable) {
        Log.e(TAG, String.valueOf(msg), throwable);
    }
}
