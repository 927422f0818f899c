/* Stand-in for the outside SDK class com.bytedance.mira.plugin.PluginLoader (class loaders of loaded plugins); only the members this project calls. */
package com.bytedance.mira.plugin;

import com.bytedance.mira.core.PluginClassLoader;

import java.util.concurrent.ConcurrentHashMap;

public class PluginLoader {
    /** Package name to class loader, filled when a plugin is loaded. */
    public static final ConcurrentHashMap<String, PluginClassLoader> sCachedPluginClassLoader = new ConcurrentHashMap<>();

    /** The loader of a loaded plugin, or null when it is not loaded. */
    public static PluginClassLoader getPluginClassLoader(String packageName) {
        return packageName == null ? null : sCachedPluginClassLoader.get(packageName);
    }
}
