package com.alvabex.android.tv.hook;

import com.bytedance.mira.core.PluginClassLoader;
import com.bytedance.mira.plugin.PluginLoader;

/**
 * Class.forName that looks in the app's class loader first, then in the loaders of the loaded
 * plugins.
 */
public class ClassLoaderHelper {

    public static Class<?> forName(String className) throws ClassNotFoundException {
        try {
            return Class.forName(className, true, ClassLoaderHelper.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            for (PluginClassLoader loader : PluginLoader.sCachedPluginClassLoader.values()) {
                try {
                    return Class.forName(className, true, loader);
                } catch (ClassNotFoundException ignored) {
                }
            }
            throw e;
        }
    }
}
