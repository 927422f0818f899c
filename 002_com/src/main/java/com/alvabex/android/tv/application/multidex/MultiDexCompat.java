/*
 * Copies the classes*.dex entries of an apk into version-<code>/multidex and joins the copied
 * files into one class path. extract creates a marker file only after the entry loop finishes, so
 * isExtracted tells a finished extraction from one that stopped partway. getMultiDexPath lists
 * whatever .dex files the directory holds at the time of the call.
 */
package com.alvabex.android.tv.application.multidex;

import com.alvabex.android.tv.application.arch.PluginPathHelper;
import com.alvabex.android.tv.application.log.PluginLogger;
import com.bytedance.mira.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * For VMs that cannot load a multidex apk: the classes*.dex entries of the extracted base plugin
 * are written to version-<code>/multidex, and loaded from there as a colon-separated path.
 */
public class MultiDexCompat {
    /**
     * Name of the empty marker file whose presence means extraction finished.
     */
    private static final String DONE = "extracted";

    public static boolean isExtracted(String packageName, int versionCode) {
        return new File(getDir(packageName, versionCode), DONE).exists();
    }

    public static void extract(File apk, String packageName, int versionCode) {
        File dir = getDir(packageName, versionCode);
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // matches() must cover the whole entry name, so classes.dex, classes2.dex and
                // classes10.dex at the zip root pass, while assets/classes.dex or classes_x.dex do
                // not.
                if (entry.getName().matches("classes\\d*\\.dex")) {
                    try (InputStream in = zip.getInputStream(entry);
                         OutputStream out = new FileOutputStream(new File(dir, entry.getName()))) {
                        IOUtils.copyStream(in, out);
                    }
                }
            }
            // This line is reached only when every matching entry was copied without an exception.
            // On a failure the marker is not written, so isExtracted stays false.
            new File(dir, DONE).createNewFile();
        } catch (Exception e) {
            PluginLogger.error("mira/load", "MultiDexCompat extract fail, " + apk, e);
        }
    }

    public static String getMultiDexPath(String packageName, int versionCode) {
        List<String> paths = new ArrayList<>();
        File[] files = getDir(packageName, versionCode).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".dex")) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        // String order puts classes.dex first, since '.' sorts before the digits. Once there are
        // ten or more files, classes10.dex sorts before classes2.dex.
        Collections.sort(paths);
        // With no .dex files this returns an empty string.
        return String.join(File.pathSeparator, paths);
    }

    private static File getDir(String packageName, int versionCode) {
        File dir = new File(PluginPathHelper.getVersionDir(packageName, versionCode), "multidex");
        // The directory is created on every call so that extract can open output files straight
        // inside it.
        dir.mkdirs();
        return dir;
    }
}
