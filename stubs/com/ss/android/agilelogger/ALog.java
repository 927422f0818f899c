/* Stand-in for the outside SDK class com.ss.android.agilelogger.ALog (file logger: buffers the lines Logger hands it and writes them to files of the given size in the given folder on flush; lists log files by date); only the members this project and the Logger stand-in call. */
package com.ss.android.agilelogger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public final class ALog {
    private static final String TAG = "ALog";
    private static volatile ALogConfig sConfig;
    private static volatile String sPackageClassName;
    private static volatile int sLevel;
    private static volatile boolean sDebug;
    private static volatile ExecutorService sExecutor;
    private static final int BUFFER_SIZE = 32 * 1024;
    private static final StringBuilder sBuffer = new StringBuilder();
    // The file being written; null until the first write and after a sharding.
    private static File sFile;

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

    /** Buffers a line at or above the level (android.util.Log priorities) once init has run; a full buffer is written out on the outer executor. */
    public static void println(int priority, String tag, String msg, Throwable t) {
        if (sConfig == null || priority < sLevel) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        boolean full;
        synchronized (sBuffer) {
            sBuffer.append(time).append(' ').append("??VDIWEA".charAt(priority & 7)).append('/').append(tag)
                    .append(": ").append(msg).append('\n');
            if (t != null) {
                sBuffer.append(Log.getStackTraceString(t));
            }
            full = sBuffer.length() >= BUFFER_SIZE;
        }
        if (full) {
            ExecutorService executor = sExecutor;
            if (executor != null) {
                executor.execute(ALog::flush);
            } else {
                flush();
            }
        }
    }

    /** Appends the buffered lines to the current file, starting a new one past the per-file size and dropping the oldest files past the folder size. */
    public static synchronized void flush() {
        ALogConfig c = sConfig;
        String text;
        synchronized (sBuffer) {
            text = sBuffer.toString();
            sBuffer.setLength(0);
        }
        if (c == null || text.isEmpty()) {
            return;
        }
        if (sFile == null || sFile.length() >= c.perSize) {
            sFile = new File(c.logDirPath, System.currentTimeMillis() + ".alog");
        }
        try (Writer out = new FileWriter(sFile, true)) {
            out.write(text);
        } catch (IOException e) {
            Log.w(TAG, "write " + sFile, e);
        }
        File[] files = new File(c.logDirPath).listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        long total = 0;
        for (File f : files) {
            total += f.length();
            if (total > c.maxDirSize && !f.equals(sFile)) {
                f.delete();
            }
        }
    }

    /** The next write starts a new file. */
    public static synchronized void forceLogSharding() {
        sFile = null;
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
