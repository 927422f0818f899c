package com.alvabex.android.tv.application.log;

import android.util.Log;

/**
 * Log of the base plugin loader and resolver ("mira/load", "mira/install" tags).
 */
public class PluginLogger {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
