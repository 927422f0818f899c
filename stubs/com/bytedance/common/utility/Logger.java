/* Stand-in for the outside SDK class com.bytedance.common.utility.Logger (level-filtered logging via android.util.Log or a registered writer, and to the file log); only the members this project calls. */
package com.bytedance.common.utility;

import android.util.Log;

import com.ss.android.agilelogger.ALog;

public class Logger {
    private static final String DEFAULT_TAG = "Logger";
    private static volatile int sLevel = Log.INFO;
    private static volatile ILogWritter sWriter;

    /** Receives every log line that passes the level check, instead of android.util.Log. */
    public abstract static class ILogWritter {
        public abstract void logV(String tag, String message);

        public abstract void logV(String tag, String message, Throwable throwable);

        public abstract void logD(String tag, String message);

        public abstract void logD(String tag, String message, Throwable throwable);

        public abstract void logI(String tag, String message);

        public abstract void logI(String tag, String message, Throwable throwable);

        public abstract void logW(String tag, String message);

        public abstract void logW(String tag, String message, Throwable throwable);

        public abstract void logK(String tag, String message);

        public abstract void logE(String tag, String message);

        public abstract void logE(String tag, String message, Throwable throwable);
    }

    /** Level uses the android.util.Log constants (2 = VERBOSE ... 6 = ERROR). */
    public static void setLogLevel(int level) {
        sLevel = level;
    }

    public static boolean debug() {
        return sLevel <= Log.DEBUG;
    }

    /** The last writer registered receives the output from then on. */
    public static void registerLogHandler(ILogWritter writer) {
        sWriter = writer;
    }

    public static void v(String tag, String msg) {
        if (sLevel > Log.VERBOSE) return;
        ALog.println(Log.VERBOSE, tag, msg, null);
        ILogWritter w = sWriter;
        if (w != null) w.logV(tag, msg); else Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (sLevel > Log.DEBUG) return;
        ALog.println(Log.DEBUG, tag, msg, null);
        ILogWritter w = sWriter;
        if (w != null) w.logD(tag, msg); else Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable t) {
        if (sLevel > Log.DEBUG) return;
        ALog.println(Log.DEBUG, tag, msg, t);
        ILogWritter w = sWriter;
        if (w != null) w.logD(tag, msg, t); else Log.d(tag, String.valueOf(msg), t);
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (sLevel > Log.INFO) return;
        ALog.println(Log.INFO, tag, msg, null);
        ILogWritter w = sWriter;
        if (w != null) w.logI(tag, msg); else Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (sLevel > Log.WARN) return;
        ALog.println(Log.WARN, tag, msg, null);
        ILogWritter w = sWriter;
        if (w != null) w.logW(tag, msg); else Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable t) {
        if (sLevel > Log.WARN) return;
        ALog.println(Log.WARN, tag, msg, t);
        ILogWritter w = sWriter;
        if (w != null) w.logW(tag, msg, t); else Log.w(tag, String.valueOf(msg), t);
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (sLevel > Log.ERROR) return;
        ALog.println(Log.ERROR, tag, msg, null);
        ILogWritter w = sWriter;
        if (w != null) w.logE(tag, msg); else Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        if (sLevel > Log.ERROR) return;
        ALog.println(Log.ERROR, tag, msg, t);
        ILogWritter w = sWriter;
        if (w != null) w.logE(tag, msg, t); else Log.e(tag, String.valueOf(msg), t);
    }

    /** Reports a problem the caller chose not to crash on: it is logged at error level, not rethrown. */
    public static void throwException(Throwable t) {
        e(DEFAULT_TAG, "reported exception", t);
    }
}
