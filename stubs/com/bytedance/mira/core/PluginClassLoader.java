/* Stand-in for the outside SDK class com.bytedance.mira.core.PluginClassLoader (a loaded plugin's class loader); only the members this project calls. */
package com.bytedance.mira.core;

import com.bytedance.mira.Mira;

/**
 * No dex is opened: the plugin's classes are already on the app class path, so this loader
 * answers from the class loader that loaded the framework (the normal app class loader).
 */
public class PluginClassLoader extends ClassLoader {
    private final String packageName;

    public PluginClassLoader(String packageName) {
        super(Mira.class.getClassLoader());
        this.packageName = packageName;
    }

    /** Finds a class of this plugin without going through MiraClassLoader-style fallbacks. */
    public Class<?> findClassFromCurrent(String className) throws ClassNotFoundException {
        return Class.forName(className, false, getParent());
    }

    @Override
    public String toString() {
        return "PluginClassLoader{" + packageName + "}";
    }
}
