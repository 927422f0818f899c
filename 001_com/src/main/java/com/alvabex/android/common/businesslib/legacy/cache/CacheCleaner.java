/*
 * clean runs clearDir on the internal cache folder, then on the external one, and clearDir deletes
 * each direct child through FileUtils.deleteFiles.
 */
package com.alvabex.android.common.businesslib.legacy.cache;

import android.content.Context;

import com.alvabex.storage.file.FileUtils;

import java.io.File;

/**
 * Empties the app's cache folders, internal and external; the folders themselves stay.
 */
public class CacheCleaner {
    private final Context context;

    public CacheCleaner(Context context) {
        this.context = context;
    }

    public void clean() {
        clearDir(context.getCacheDir());
        // getExternalCacheDir can return null when shared storage is unavailable; clearDir then
        // does nothing.
        clearDir(context.getExternalCacheDir());
    }

    private static void clearDir(File dir) {
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            FileUtils.deleteFiles(file);
        }
    }
}
