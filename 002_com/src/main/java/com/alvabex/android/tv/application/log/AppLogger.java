package com.alvabex.android.tv.application.log;

import android.util.Log;

/**
 * Host-side log for the plugin install and load steps, written to logcat under the given tag.
 */
public class AppLogger {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void log(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
