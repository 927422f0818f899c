package com.bytedance.morpheus.mira.util;

import com.bytedance.morpheus.MorpheusContext;

import java.io.File;

/**
 * Where pre-downloaded plugin files wait, named by md5, until they are installed.
 */
public class PluginPaths {

    public static String getPluginDir() {
        File dir = new File(MorpheusContext.getContext().getFilesDir(), "morpheus_plugins");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
