package com.alvabex.android.tv.application;

import com.alvabex.android.tv.application.arch.PluginPathHelper;

/**
 * Where dex2oat writes the extracted base plugin's optimized code: the directory its class loader
 * is given as optimized directory.
 */
public class OatPathHelper {

    public static String getOatPath(String packageName, int versionCode) {
        return PluginPathHelper.getDexDir(packageName, versionCode);
    }
}
