package com.alvabex.android.tv.application.arch.loader;

import com.alvabex.android.tv.application.dex.DexElementsHelper;

/**
 * Puts the base plugin's class loader into the host's loading chain, so classes of the plugin
 * (the delegate application first) are found through the host's own class loader.
 */
public class ClassLoaderPatcher {

    /**
     * @param first true puts the plugin's dex elements before the host's, false after them.
     */
    public static void patch(ClassLoader pluginLoader, boolean first) throws Exception {
        DexElementsHelper.installClassLoader(pluginLoader, first);
    }
}
