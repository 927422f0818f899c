/* Stand-in for the outside SDK class com.bytedance.mira.helper.PluginDirHelper (plugin file layout under the app's files dir); only the members this project calls. */
package com.bytedance.mira.helper;

import android.content.Context;

import com.bytedance.mira.Mira;

import java.io.File;

/**
 * Layout, all under the app's files dir:
 * plugins/                                  base dir
 * plugins/<pkg>/                            package dir
 * plugins/<pkg>/version-<v>/base.apk        installed plugin file
 * plugins/<pkg>/version-<v>/dalvik-cache/   optimized output
 * plugins/<pkg>/version-<v>/lib/            native libraries
 * plugins/<pkg>/version-<v>/dex/            dex files extracted for multidex
 * plugin_download/                          downloaded plugin files waiting for install
 * plugin_push/                              plugin files pushed by hand for local tests
 */
public class PluginDirHelper {

    public static String getBaseDir() {
        return ensure(new File(filesDir(), "plugins"));
    }

    public static String getDownloadDir() {
        return ensure(new File(filesDir(), "plugin_download"));
    }

    public static String getPushDir() {
        return ensure(new File(filesDir(), "plugin_push"));
    }

    public static String getPackageDir(String packageName) {
        return new File(getBaseDir(), packageName).getAbsolutePath();
    }

    public static String getPackageVersionDir(String packageName, int versionCode) {
        return new File(getPackageDir(packageName), "version-" + versionCode).getAbsolutePath();
    }

    public static boolean isPackageVersionDirExists(String packageName, int versionCode) {
        return new File(getPackageVersionDir(packageName, versionCode)).isDirectory();
    }

    public static String getSourceFile(String packageName, int versionCode) {
        return new File(getPackageVersionDir(packageName, versionCode), "base.apk").getAbsolutePath();
    }

    public static String getDalvikCacheDir(String packageName, int versionCode) {
        return new File(getPackageVersionDir(packageName, versionCode), "dalvik-cache").getAbsolutePath();
    }

    public static String getNativeLibraryDir(String packageName, int versionCode) {
        return new File(getPackageVersionDir(packageName, versionCode), "lib").getAbsolutePath();
    }

    public static String getDexDir(String packageName, int versionCode) {
        return new File(getPackageVersionDir(packageName, versionCode), "dex").getAbsolutePath();
    }

    private static File filesDir() {
        Context context = Mira.getAppContext();
        if (context == null) {
            throw new IllegalStateException("Mira app context is not set");
        }
        return context.getFilesDir();
    }

    private static String ensure(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
