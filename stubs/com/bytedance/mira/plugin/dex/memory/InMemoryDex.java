/* Stand-in for the outside SDK class com.bytedance.mira.plugin.dex.memory.InMemoryDex (attaches dex bytes to a class loader); only the members this project calls. */
package com.bytedance.mira.plugin.dex.memory;

import com.bytedance.mira.log.MiraLogger;

public class InMemoryDex {
    /** No dex is loaded by this stand-in: the plugin's classes are already on the app class path. */
    public static boolean loadInMemoryDexForClassLoader(ClassLoader classLoader, String sourceDir) {
        MiraLogger.d("mira/load", "in-memory dex not loaded (classes on app class path): " + sourceDir);
        return false;
    }
}
