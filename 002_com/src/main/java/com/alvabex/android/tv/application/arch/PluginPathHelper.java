package com.alvabex.android.tv.application.arch;

import com.bytedance.mira.Mira;

import java.io.File;

/**
 * Layout of the base plugin extracted from the apk's assets, apart from the plugin framework's
 * own directories:
 * files/base_plugin/                         root (holds mira.lock)
 * files/base_plugin/<pkg>/version-<code>/    one directory per host update code
 *     base.apk, lib/ (native libraries), dex/ (optimized dex)
 */
public class PluginPathHelper {

    public static String getRootDir() {
        return ensure(new File(Mira.getAppContext().getFilesDir(), "base_plugin"));
    }

    public static String getPluginDir(String packageName) {
        return new File(getRootDir(), packageName).getAbsolutePath();
    }

    public static String getVersionDir(String packageName, int versionCode) {
        return ensure(new File(getPluginDir(packageName), "version-" + versionCode));
    }

    public static String getPluginApkPath(String packageName, int versionCode) {
        return new File(getVersionDir(packageName, versionCode), "base.apk").getAbsolutePath();
    }

    public static String getNativeLibDir(String packageName, int versionCode) {
        return ensure(new File(getVersionDir(packageName, versionCode), "lib"));
    }

    public static String getDexDir(String packageName, int versionCode) {
        return ensure(new File(getVersionDir(packageName, versionCode), "dex"));
    }

    private static String ensure(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
