/*
 * Swaps the app's class loader for one that can also resolve classes that live in plugins.
 * patchClassLoader reads the original loader from the base context's mPackageInfo, makes it the
 * parent of a new MiraClassLoader, and writes the new loader back, also setting it as the thread's
 * context loader. Normal parent delegation answers first. findClass then searches the loaded
 * plugin loaders, then plugins whose packages match the name (loading them on demand), and finally
 * a redirect map from the Mira params.
 */
package com.alvabex.android.common.businesslib.plugin.loader;

import android.app.Application;
import android.content.Context;

import com.bytedance.mira.MiraManager;
import com.bytedance.mira.MiraParam;
import com.bytedance.mira.core.PluginClassLoader;
import com.bytedance.mira.log.MiraLogger;
import com.bytedance.mira.plugin.Plugin;
import com.bytedance.mira.plugin.PluginLoader;
import com.bytedance.mira.plugin.PluginManager;
import com.bytedance.mira.util.FieldUtils;
import com.alvabex.android.tv.hook.ClassLoaderHelper;

import dalvik.system.PathClassLoader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MiraClassLoader extends PathClassLoader {

    /**
     * Returns true only after mClassLoader has been replaced; a null base context, a missing
     * mPackageInfo or mClassLoader, or any Throwable thrown during the patch makes it return
     * false.
     */
    public static boolean patchClassLoader(Application application) {
        try {
            Context baseContext = application.getBaseContext();
            if (baseContext == null) {
                MiraLogger.e("mira/init", "RePluginClassLoader mBase is null");
                return false;
            }

            // 获取系统自带的ClassLoader
            Object loadedApr = FieldUtils.readField(baseContext, "mPackageInfo");
            if (loadedApr == null) {
                MiraLogger.e("mira/init",
                        "RePluginClassLoader cl=" + baseContext.getClass());
                return false;
            }

            MiraLogger.d("mira/init", "RePluginClassLoader patch: " + "mBase cl="
                    + baseContext.getClass() + "; mPackageInfo cl=" + loadedApr.getClass());
            ClassLoader oldCl = (ClassLoader) FieldUtils
                    .readField(loadedApr, "mClassLoader");
            if (oldCl == null) {
                MiraLogger.e("mira/init",
                        "RePluginClassLoader cl=" + baseContext.getClass() + "; mpi cl="
                                + loadedApr.getClass());
                return false;
            }

            // 设置自定义的ClassLoader
            MiraClassLoader miraCl = new MiraClassLoader(oldCl);
            FieldUtils.writeField(loadedApr, "mClassLoader", miraCl);
            Thread.currentThread().setContextClassLoader(miraCl);
            MiraLogger.d("mira/init", "RePluginClassLoader patch: patch mClassLoader ok");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public MiraClassLoader(ClassLoader parent) {
        // Empty dex and library paths, so this loader holds no code of its own and every class
        // comes from the parent or from findClass.
        super("", "", parent);
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        return super.loadClass(className, resolve);
    }

    @Override
    protected Class<?> findClass(String className) throws ClassNotFoundException {
        Class mClass = null;
        Throwable throwable = null;
        // Searches a copy of the cached plugin loaders taken on entry, so loaders added during
        // this call, for example by loadPlugin below, are not part of this pass; the first
        // non-null result wins.
        ConcurrentHashMap<String, PluginClassLoader> lastClassLoader = new ConcurrentHashMap<>(PluginLoader.sCachedPluginClassLoader);
        for (Map.Entry<String, PluginClassLoader> entry : lastClassLoader.entrySet()) {
            PluginClassLoader value = entry.getValue();
            try {
                mClass = value.findClassFromCurrent(className);
            } catch (Throwable e) {
                // Only the last caught Throwable is kept, and it becomes the cause of the final
                // ClassNotFoundException.
                throwable = e;
            }
            if (mClass != null) {
                break;
            }
        }

        if (mClass == null) {
            List<Plugin> plugins = PluginManager.getInstance().listPluginConfigs();
            for (Plugin plugin : plugins) {
                if (isPluginClass(plugin, className)) {
                    // Loads a matching plugin that has no cached loader yet; if no loader exists
                    // after loading, the plugin is skipped and the scan continues.
                    if (PluginLoader.sCachedPluginClassLoader.get(plugin.mPackageName) == null) {
                        PluginManager.getInstance().loadPlugin(plugin.mPackageName);
                    }
                    PluginClassLoader pluginClassLoader = PluginLoader.sCachedPluginClassLoader
                            .get(plugin.mPackageName);
                    if (pluginClassLoader != null) {
                        try {
                            mClass = pluginClassLoader.findClassFromCurrent(className);
                        } catch (Throwable e) {
                            throwable = e;
                        }
                        if (mClass != null) {
                            break;
                        }
                    }

                }
            }
        }

        if (mClass == null) {
            MiraParam staticParam = MiraManager.getInstance().getParam();
            if (staticParam != null) {
                Map<String, String> redirectClassMap = staticParam.getRedirectClassMap();
                // Redirects only exact class-name keys, and the mapped name is resolved through
                // ClassLoaderHelper.forName.
                if (redirectClassMap != null && redirectClassMap.containsKey(className)) {
                    mClass = ClassLoaderHelper.forName(redirectClassMap.get(className));
                }
            }
        }

        if (mClass == null) {
            throw new ClassNotFoundException(className + " not found in MiraClassloader", throwable);
        }
        return mClass;
    }

    /**
     * Matches package prefixes with a trailing dot, so for package com.a.b the class com.a.b.X
     * matches but com.a.bc.X does not; extra packages get the dot appended when it is missing. A
     * null plugin never matches.
     */
    private boolean isPluginClass(Plugin plugin, String className) {
        if (plugin == null) {
            return false;
        }
        if (className.startsWith(plugin.mPackageName + ".")) {
            return true;
        }

        for (String pack : plugin.mExtraPackages) {
            if (!pack.endsWith(".")) {
                pack = pack + ".";
            }
            if (className.startsWith(pack)) {
                return true;
            }
        }
        return false;
    }
}
