/* Stand-in for the outside SDK class com.ss.android.agilelogger.utils.FileUtils (default folders of the file logger); only the members this project calls. */
package com.ss.android.agilelogger.utils;

import android.content.Context;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    /** filesDir/alog, created if missing. */
    public static File getDefaultLogDir(Context context) {
        File dir = new File(context.getFilesDir(), "alog");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** filesDir/alog_buffer, created if missing. */
    public static String getBufferDirPath(Context context) {
        File dir = new File(context.getFilesDir(), "alog_buffer");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
