package com.bytedance.urgent;

import android.content.Context;

import com.alvabex.android.common.businesslib.legacy.cache.CacheCleaner;
import com.alvabex.storage.file.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * File helpers of the urgent package. Named files live directly in the files directory, as
 * UrgentManager2.getSettingsDir expects; the clean methods work on the app's data directories.
 */
class FileStore {

    /**
     * Returns null when the file is missing or cannot be read.
     */
    static String read(Context ctx, String name) {
        File file = new File(ctx.getFilesDir(), name);
        if (!file.isFile()) {
            return null;
        }
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[1024];
            int len;
            while ((len = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, len);
            }
            return builder.toString();
        } catch (Throwable e) {
            return null;
        } finally {
            HttpUtils.closeQuietly(reader);
        }
    }

    /**
     * Replaces the file's content. Failures are only logged.
     */
    static void write(Context ctx, String name, String text) {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(new File(ctx.getFilesDir(), name));
            output.write(text.getBytes("UTF-8"));
            output.flush();
        } catch (Throwable e) {
            HttpUtils.logDebug("write " + name + " failed: " + e.getMessage());
        } finally {
            HttpUtils.closeQuietly(output);
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    static void delete(File file) {
        if (file != null) {
            FileUtils.deleteFiles(file);
        }
    }

    /**
     * Clears the app's private data like "clear data" does (files, preferences, databases,
     * caches), keeping only the native library link.
     */
    static void cleanAll(Context ctx) {
        File[] children = new File(ctx.getApplicationInfo().dataDir).listFiles();
        if (children != null) {
            for (File child : children) {
                if (!"lib".equals(child.getName())) {
                    delete(child);
                }
            }
        }
    }

    /**
     * path is relative to the app's private data directory, e.g. "shared_prefs/x.xml".
     */
    static void cleanPath(Context ctx, String path) {
        delete(new File(ctx.getApplicationInfo().dataDir, path));
    }

    /**
     * path is relative to the app's directory on external storage (Android/data/<package>).
     * Nothing happens without external storage.
     */
    static void cleanExternalPath(Context ctx, String path) {
        File externalFiles = ctx.getExternalFilesDir(null);
        if (externalFiles == null || externalFiles.getParentFile() == null) {
            return;
        }
        delete(new File(externalFiles.getParentFile(), path));
    }

    /**
     * Empties the internal and external cache directories.
     */
    static void clearCache(Context ctx) {
        new CacheCleaner(ctx).clean();
    }
}
