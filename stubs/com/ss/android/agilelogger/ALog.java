/* Stand-in for the outside SDK class com.ss.android.agilelogger.ALog (file logger; here it logs through android.util.Log and lists log files by date); only the members this project calls. */
package com.ss.android.agilelogger;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public final class ALog {
    private static final String TAG = "ALog";
    private static volatile ALogConfig sConfig;
    private static volatile String sPackageClassName;
    private static volatile int sLevel;
    private static volatile boolean sDebug;
    private static volatile ExecutorService sExecutor;

    private ALog() {
    }

    public static void setsPackageClassName(String name) {
        sPackageClassName = name;
    }

    public static void changeLevel(int level) {
        sLevel = level;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void setOuterExecutorService(ExecutorService executor) {
        sExecutor = executor;
    }

    public static void init(ALogConfig config) {
        sConfig = config;
        if (config != null) {
            Log.i(TAG, "init dir=" + config.logDirPath + " buffer=" + config.bufferDirPath
                    + " level=" + sLevel + " debug=" + sDebug);
        }
    }

    /** Nothing is buffered: lines go straight to android.util.Log. */
    public static void flush() {
    }

    /** Nothing is buffered, so there is no file to cut. */
    public static void forceLogSharding() {
    }

    /** Paths of files in the configured log folder last modified within [start, end] (ms); empty before init. */
    public static List<String> getALogFiles(long startTime, long endTime) {
        List<String> out = new ArrayList<>();
        ALogConfig c = sConfig;
        if (c == null || c.logDirPath == null) {
            return out;
        }
        File[] files = new File(c.logDirPath).listFiles();
        if (files == null) {
            return out;
        }
        for (File f : files) {
            long t = f.lastModified();
            if (f.isFile() && t >= startTime && t <= endTime) {
                out.add(f.getAbsolutePath());
            }
        }
        return out;
    }
}
