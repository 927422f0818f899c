package com.alvabex.android.tv.application;

import android.content.Context;
import android.content.res.AssetManager;

import java.lang.reflect.Method;

/**
 * Adds apk files to the asset paths of the host's resources, so resources of the loaded base
 * plugin resolve through the host's Resources.
 */
public class ResourceLoader {

    /** Adds the host's own apk first, so the plugin's apk, added after it, takes precedence. */
    public static void load(Context context) throws Exception {
        load(context, context.getApplicationInfo().sourceDir);
    }

    public static void load(Context context, String apkPath) throws Exception {
        AssetManager assets = context.getResources().getAssets();
        Method addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
        addAssetPath.setAccessible(true);
        if ((Integer) addAssetPath.invoke(assets, apkPath) == 0) {
            throw new IllegalStateException("addAssetPath failed: " + apkPath);
        }
    }
}
