package com.alvabex.android.tv.application;

import com.alvabex.android.tv.application.dex.DexElementsHelper;

import java.io.File;

import dalvik.system.DexClassLoader;

/**
 * Class loader of the base plugin. pathList is the loader's DexPathList, open to the loader
 * helpers that add dex elements to it.
 */
public class PluginClassLoader2 extends DexClassLoader {
    public final Object pathList;

    public PluginClassLoader2(String dexPath, File optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory == null ? null : optimizedDirectory.getAbsolutePath(),
                librarySearchPath, parent);
        Object list;
        try {
            list = DexElementsHelper.getPathList(this);
        } catch (Exception e) {
            list = null;
        }
        pathList = list;
    }
}
