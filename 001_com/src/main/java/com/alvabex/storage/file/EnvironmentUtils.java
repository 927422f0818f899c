package com.alvabex.storage.file;

import android.content.Context;
import android.os.Environment;

/**
 * Paths on the shared external storage ("SD card").
 */
public class EnvironmentUtils {

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The storage root, without a trailing "/".
     */
    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * This app's cache dir on the storage, "<root>/Android/data/<package>/cache", without a
     * trailing "/". The dir is not created here.
     */
    public static String getSDCardCachePath(Context context) {
        return getSDCardPath() + "/Android/data/" + context.getPackageName() + "/cache";
    }
}
