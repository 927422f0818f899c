/*
 * Loads one fixed plugin package into the running host. It looks the plugin up, rejects it when
 * its version is not above the host's update version (deleting its package directory), resolves it
 * if needed, then builds and installs a class loader and loads the plugin's resources. The class
 * loader is chosen by platform: an extracted multidex path when extraction is needed, otherwise by
 * SDK range, with some branches skipping optimized files or loading dex from memory. After a
 * successful load, dex2oat is scheduled on a background single-thread pool, so loadPlugin returns
 * before compilation runs.
 */
package com.alvabex.android.tv.application;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import com.bytedance.mira.Mira;
import com.bytedance.mira.helper.MiraThreadPoolHelper;
import com.bytedance.mira.helper.PluginDirHelper;
import com.bytedance.mira.log.MiraLogger;
import com.bytedance.mira.multidex.PluginMultiDexCompat;
import com.bytedance.mira.oat.Dex2OatHelper;
import com.bytedance.mira.oat.ShareElfFile;
import com.bytedance.mira.plugin.Plugin;
import com.bytedance.mira.plugin.PluginManager;
import com.bytedance.mira.plugin.dex.memory.InMemoryDex;
import com.bytedance.mira.pm.PluginPackageManager;
import com.bytedance.mira.pm.PluginResolver;
import com.bytedance.mira.reflection.Reflection;
import com.alvabex.android.tv.application.log.PluginLogger;
import com.alvabex.android.tv.application.dex.DexElementsHelper;
import com.alvabex.android.tv.application.multidex.MultiDexCompat;
import com.alvabex.android.tv.hook.ClassLoaderHelper;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class BasePluginLoader {
    /**
     * Fixed package name used both for the plugin lookup and for building its package directory
     * path.
     */
    public static final String PACKAGE_NAME = "com.xsg.tv.plugin";

    public static final String TAG = "BasePluginLoader";

    /**
     * Lazily created shared instance; it is the only state the class keeps.
     */
    private static BasePluginLoader sInstance;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static BasePluginLoader getInstance() {
        if (sInstance == null) {
            synchronized (BasePluginLoader.class) {
                if (sInstance == null) {
                    sInstance = new BasePluginLoader();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns true only after the class loader and resources are both in place. Every early exit
     * returns false before the plugin is marked loaded or stored in the manager's plugin map.
     */
    public boolean loadPlugin() {
        Plugin plugin = PluginManager.getInstance().getPlugin(PACKAGE_NAME);
        if (plugin == null) {
            PluginLogger.warn("mira/load", "BasePluginLoader loadPlugin, plugin is null, " + PACKAGE_NAME);
            return false;
        }
        //如果宿主版本号低于插件，需要加载插件版本，否则使用apk内的资源
        int hostVersionCode = PluginManager.getInstance().getHostUpdateVerCode();
        // An equal version counts as a downgrade too: plugin 120 with host 120 is not loaded, and
        // its package directory is removed.
        if (plugin.mVersionCode <= hostVersionCode) {
            PluginLogger.warn("mira/load", "BasePluginLoader loadPlugin, version downgrade, "
                    + hostVersionCode + ":" + plugin.mVersionCode);
            //删除资源
            File pluginDir = new File(PluginDirHelper.getPackageDir(PACKAGE_NAME));
            // The outcome of the delete is only logged; the method returns false either way.
            if (pluginDir.exists() && pluginDir.isDirectory()) {
                TvApplication.deleteRecursively(pluginDir);
                if (!pluginDir.exists()) {
                    PluginLogger.warn("mira/load", pluginDir.getAbsolutePath() + " delete success");
                } else {
                    PluginLogger.warn("mira/load", pluginDir.getAbsolutePath() + " delete failed");
                }
            }
            return false;
        }
        if (plugin.isUninstalled()) {
            PluginLogger.warn("mira/load", "BasePluginLoader loadPlugin, UN_INSTALLED, " + plugin.mPackageName);
            return false;
        }
        // Only an unresolved plugin is resolved here. The lifecycle field gets one value while
        // resolving and a different value depending on whether resolve succeeded, and the
        // exact-resolution check below decides whether loading continues.
        if (plugin.isUnresolved()) {
            plugin.mLifeCycle = 5;
            if (PluginResolver.getInstance().resolve(plugin)) {
                plugin.mLifeCycle = 7;
            } else {
                plugin.mLifeCycle = 6;
            }
        }
        if (!plugin.isResolvedExactly()) {
            PluginLogger.warn("mira/load", "BasePluginLoader loadPlugin, UN_RESOLVED_EXACTLY, " + plugin.mPackageName);
            return false;
        }
        //获取Application信息
        ApplicationInfo pluginAppInfo = PluginResolver.getInstance().getApplicationInfo(plugin.mPackageName, 0);
        // A null ApplicationInfo or one with no Application class name stops the load.
        if (pluginAppInfo == null || TextUtils.isEmpty(pluginAppInfo.className)) {
            PluginLogger.warn("mira/load", "BasePluginLoader launchPluginApp, pluginAppInfo empty, " + pluginAppInfo);
            return false;
        }
        //创建PluginClassLoader
        File dalvikCacheDir = new File(PluginDirHelper.getDalvikCacheDir(plugin.mPackageName, plugin.mVersionCode));
        // The mkdirs result is not checked here; createClassLoader checks read and write access
        // itself and falls back to no optimized directory.
        if (!dalvikCacheDir.exists()) {
            dalvikCacheDir.mkdirs();
        }
        PluginClassLoader2 cl;
        try {
            cl = createClassLoader(pluginAppInfo, plugin.mVersionCode, dalvikCacheDir, false);
            // Installing the loader and then looking up a class by name share one try block, so a
            // failure in any of the three steps aborts the load with false.
            DexElementsHelper.installClassLoader(cl, true);
            ClassLoaderHelper.forName("com.alvabex.jupiter.thread.XGThreadPoolManager");
        } catch (Throwable t) {
            PluginLogger.error("mira/load", "BasePluginLoader loadPlugin createClassLoader fail", t);
            return false;
        }

        try {
            //加载插件的资源
            ResourceLoader.load(Mira.getAppContext());
            ResourceLoader.load(Mira.getAppContext(), pluginAppInfo.sourceDir);
            PluginLogger.info("mira/load", "BasePluginLoader load resource success");
        } catch (Throwable t) {
            PluginLogger.error("mira/load", "BasePluginLoader load resource fail", t);
            return false;
        }
        // The loaded state is set only after both the class and resource steps succeeded; the
        // plugin is then stored in the manager's map under its package name.
        plugin.mLifeCycle = 8;
        PluginManager.getInstance().refreshPluginConfig();
        PluginManager.getInstance().mPlugins.put(plugin.mPackageName, plugin);
        //修改ApplicationInfo
        int pluginTargetVerCode = PluginPackageManager.getInstalledPluginVersion(plugin.mPackageName);
        String mApkSourceDir = PluginDirHelper.getSourceFile(plugin.mPackageName, pluginTargetVerCode);
        // sourceDir is rewritten to the installed plugin APK only on SDK 19 and below, while
        // nativeLibraryDir is replaced on every version.
        if (Build.VERSION.SDK_INT <= 19) {
            Mira.getAppContext().getApplicationInfo().sourceDir = mApkSourceDir;
        }
        Mira.getAppContext().getApplicationInfo().nativeLibraryDir = pluginAppInfo.nativeLibraryDir;
        try {
            // The private field mUpdateVersionCode is set by reflection to the plugin's version; a
            // failure is only logged and the load still counts as successful.
            Field mUpdateVersionCodeField = PluginManager.class.getDeclaredField("mUpdateVersionCode");
            mUpdateVersionCodeField.setAccessible(true);
            mUpdateVersionCodeField.set(PluginManager.getInstance(), plugin.mVersionCode);
        } catch (Exception e) {
            MiraLogger.e("BasePluginLoader change update version code failed", e);
        }
        PluginLogger.info("mira/load", "BasePluginLoader loadPlugin success, " + plugin);
        tryDex2oat(pluginAppInfo, plugin.mVersionCode, false);
        return true;
    }

    /**
     * Waits 180 seconds on the shared single-thread pool, then picks the output directory by
     * interModule (OAT path versus dalvik cache directory). When extraction is needed, the source
     * becomes the colon-joined list of extracted dex paths instead of the APK. The paths are
     * computed when the task runs, not when it is scheduled.
     */
    public void tryDex2oat(final ApplicationInfo pluginAppInfo, final int versionCode, final boolean interModule) {
        MiraThreadPoolHelper.sSingleThreadPool.schedule(new Runnable() {
            @Override
            public void run() {
                final String oatFilesPath = interModule
                        ? new File(OatPathHelper.getOatPath(pluginAppInfo.packageName, versionCode)).getAbsolutePath()
                        : new File(PluginDirHelper.getDalvikCacheDir(pluginAppInfo.packageName, versionCode)).getAbsolutePath();
                String rawSourceDir = pluginAppInfo.sourceDir;
                if (PluginMultiDexCompat.isNeedExtract()) {
                    rawSourceDir = interModule
                            ? MultiDexCompat.getMultiDexPath(pluginAppInfo.packageName, versionCode)
                            : PluginMultiDexCompat.buildMultiDexPath(pluginAppInfo.packageName, versionCode);
                }
                final String sourceDir = rawSourceDir;
                doDex2oat(oatFilesPath, sourceDir);
            }
        }, 180L, TimeUnit.SECONDS);
    }

    /**
     * With extraction needed, each dex is compiled one at a time; otherwise the helper's full
     * dex2oat runs on the whole source. Any throwable is caught and logged, so a background
     * failure never reaches the caller.
     */
    void doDex2oat(String optimizedDir, String sourceDir) {
        try {
            PluginLogger.info("mira/install", "BasePluginLoader dex2oat start, optimizedDir=" + optimizedDir + ", sourceDir=" + sourceDir);
            long startTime = System.currentTimeMillis();
            if (PluginMultiDexCompat.isNeedExtract()) {
                // On ART this per-file path is abandoned before any work, and the timing line is
                // not logged.
                if (PluginMultiDexCompat.isArt()) {
                    PluginLogger.warn("mira/install", "BasePluginLoader4.x api run on art vm");
                    return;
                }
                // A source such as "a.dex:b.dex" yields two paths, each compiled into the same
                // optimized directory.
                String[] paths = sourceDir.split(":");
                for (String path : paths) {
                    // The compiler writes to a temporary name built from "compFully" plus the
                    // helper's extension, and the result is then moved to the final OAT name.
                    String fileTemp = optimizedDir + File.separator + "compFully" + Dex2OatHelper.getOatFileExtension(path);
                    String oatPath = optimizedDir + File.separator + Dex2OatHelper.getOatFileName(path);
                    PluginLogger.info("mira/install", "BasePluginLoader prepare opt, oatTempPath=" + fileTemp + ", oatPath=" + oatPath);
                    // A file that already has its final OAT output is skipped, so rerunning after
                    // a partial pass only compiles what is missing.
                    if (!new File(oatPath).exists()) {
                        if (systemCompDex(path, fileTemp)) { // 通过这个函数完成Dex2oat过程
                            replaceOat(false, false, fileTemp, oatPath);
                            PluginLogger.info("mira/install", "BasePluginLoader opt suceess, oatPath=" + oatPath);
                        } else {
                            PluginLogger.info("mira/install", "BasePluginLoader opt fail, oatPath=" + oatPath);
                            // The first failed compile stops the loop, leaving later paths
                            // uncompiled for this run.
                            break;
                        }
                    } else {
                        PluginLogger.info("mira/install", "BasePluginLoader opt file existed, skip opt, oatPath=" + oatPath);
                    }
                }

            } else {
                Dex2OatHelper.fullDex2Oat(optimizedDir, sourceDir);
            }
            PluginLogger.info("mira/install", "BasePluginLoader dex2oat success, time=" + (System.currentTimeMillis() - startTime));
        } catch (Throwable t) {
            PluginLogger.error("mira/install", "BasePluginLoader dex2oat fail", t);
        }
    }

    /**
     * The first argument is the dex source handed to DexFile.loadDex and the second its output
     * file. The file is closed right away because only the written output is needed. An
     * IOException gives false; other throwables propagate to doDex2oat's catch.
     */
    private boolean systemCompDex(String oatPath, String outputPath) {
        try {
            DexFile dexFile = DexFile.loadDex(oatPath, outputPath, 0);
            dexFile.close();
            return true;
        } catch (IOException e) {
            PluginLogger.error("mira/install", "BasePluginLoader systemCompDex loadDex fail", e);
            return false;
        }
    }

    /**
     * Moves a compiled file onto its target name. Any existing target is first renamed to target
     * plus ".temp", and that backup is deleted only when the new file was moved into place. If the
     * move fails, the old file stays under the ".temp" name.
     */
    private void replaceOat(boolean useVDex, boolean isAndroid5x, String source, String target) {
        if (useVDex) {
            // Every occurrence of the extension is replaced, for example "/x/base.odex" becomes
            // "/x/base.vdex" on O and later.
            String vdexStr = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ".odex" : ".dex";
            source = source.replace(vdexStr, ".vdex");
            target = target.replace(vdexStr, ".vdex");
        }

        File file = new File(source);
        // With the Android 5 flag set, a source that fails the ELF check is left untouched and
        // nothing is renamed.
        if (isAndroid5x && !ShareElfFile.checkElfFile(file)) {
            return;
        }
        File backup = null;
        File dest = new File(target);
        if (dest.exists()) {
            backup = renameFile(dest, target + ".temp");
        }
        File purged = renameFile(file, target);
        if (purged != null) {
            if (backup != null) {
                backup.delete();
            }
        }
    }

    /**
     * Returns the destination File on a successful rename, or null when renameTo fails.
     */
    private File renameFile(File src, String target) {
        File dest = new File(target);
        if (src.renameTo(dest)) {
            return dest;
        }
        return null;
    }

    /**
     * Unseals reflection first, then settles the optimized directory, extracts multidex files if
     * needed, and rewrites the source path before building the loader. It throws when no loader is
     * built or when dex element creation recorded suppressed IOExceptions, using the first one as
     * the cause.
     */
    public PluginClassLoader2 createClassLoader(ApplicationInfo pluginAppInfo, int versionCode, File dalvikCacheDir, boolean mInterModule) throws Throwable {
        PluginLogger.info("mira/load", "BasePluginLoader createClassLoader start, versionCode=" + versionCode + ", dalvikCacheDir=" + dalvikCacheDir);
        long startTime = System.currentTimeMillis();
        Reflection.unseal(Mira.getAppContext());
        String packageSourcePath = pluginAppInfo.sourceDir;
        String optimizedDir = null;
        PluginClassLoader2 pathClassLoader = null;
        // A null cache directory is allowed; access is retried once after setting permissions, and
        // if it is still not readable and writable the loader gets no optimized directory.
        if (null != dalvikCacheDir && (!dalvikCacheDir.canWrite() || !dalvikCacheDir.canRead())) {
            //修改读权限 可能dalvikCacheDir会被限制
            dalvikCacheDir.setReadable(true);
            dalvikCacheDir.setWritable(true);
            PluginLogger.warn("mira/load", "BasePluginLoader dalvikCacheDir=" + dalvikCacheDir + ", readable=" + dalvikCacheDir.canRead() + ", writeable: " + dalvikCacheDir.canWrite());
            //如果仍然不能读写，不使用该目录
            if (!dalvikCacheDir.canWrite() || !dalvikCacheDir.canRead()) {
                dalvikCacheDir = null;
            }
        }

        if (dalvikCacheDir != null) {
            optimizedDir = dalvikCacheDir.toString();
        }

        //创建ClassLoader
        String nativeLibraryDir = pluginAppInfo.nativeLibraryDir;

        String packageName = pluginAppInfo.packageName;
        // Extraction must run before updateSourceDir, because the rewritten path points at the
        // extracted files.
        doMultidex(packageSourcePath, packageName, versionCode, mInterModule);

        packageSourcePath = updateSourceDir(packageSourcePath, packageName, versionCode, mInterModule);
        PluginLogger.info("mira/load", "BasePluginLoader sourceDir update: " + packageSourcePath);
        pathClassLoader = buildClassLoader(packageSourcePath, optimizedDir, nativeLibraryDir);

        if (pathClassLoader == null) {
            throw new Throwable("classLoader is null");
        }

        //检查DexElements时发生的异常
        IOException[] dexElementsSuppressedExceptions = DexElementsHelper.getSuppressedExceptions(pathClassLoader);
        if (dexElementsSuppressedExceptions != null && dexElementsSuppressedExceptions.length > 0) {
            throw new Throwable("dexElementsSuppressedExceptions", dexElementsSuppressedExceptions[0]);
        }

        PluginLogger.info("mira/load", "BasePluginLoader createClassLoader success, versionCode=" + versionCode
                + ", dalvikCacheDir=" + dalvikCacheDir
                + ", time=" + (System.currentTimeMillis() - startTime));
        return pathClassLoader;
    }

    /**
     * Extraction is done only when the platform needs it. The inter-module and plugin cases use
     * separate stores keyed by package and version, and each is skipped when already extracted.
     */
    private void doMultidex(String sourceDir, String packageName, int versionCode, boolean mInterModule) {
        if (PluginMultiDexCompat.isNeedExtract()) {
            PluginLogger.info("mira/load", "BasePluginLoader no multidex support");
            if (mInterModule) {
                if (!MultiDexCompat.isExtracted(packageName, versionCode)) {
                    MultiDexCompat.extract(new File(sourceDir), packageName, versionCode);
                    PluginLogger.info("mira/load", "BasePluginLoader extract success, interDex=" + mInterModule + ", sourceDir=" + sourceDir + ", versionCode=" + versionCode);
                }
            } else {
                if (!PluginMultiDexCompat.isPluginExtract(packageName, versionCode)) {
                    PluginMultiDexCompat.extract(new File(sourceDir), packageName, versionCode);
                    PluginLogger.info("mira/load", "BasePluginLoader extract success, interDex=" + mInterModule + ", sourceDir=" + sourceDir + ", versionCode=" + versionCode);
                }
            }
        }
    }

    /**
     * Leaves the APK path unchanged unless extraction is needed, in which case it returns the
     * extracted multidex path for the matching store.
     */
    private String updateSourceDir(String packageSourcePath, String packageName, int versionCode, boolean mInterModule) {
        if (PluginMultiDexCompat.isNeedExtract()) {
            if (mInterModule) {
                packageSourcePath = MultiDexCompat.getMultiDexPath(packageName, versionCode);
            } else {
                packageSourcePath = PluginMultiDexCompat.buildMultiDexPath(packageName, versionCode);
            }
        }
        return packageSourcePath;
    }

    /**
     * Without extraction, anything outside SDK 21–28, including SDK 20 and below, falls to the
     * last branch: SDK 20 builds through buildClassLoaderWithNoMultidex10AndAbove.
     */
    private PluginClassLoader2 buildClassLoader(String sourceDir, String optimizedDir, String nativeLibraryDir) {
        if (PluginMultiDexCompat.isNeedExtract()) {
            return buildClassLoaderWithMultidex(sourceDir, optimizedDir, nativeLibraryDir);
        } else if (Build.VERSION.SDK_INT <= 25 && Build.VERSION.SDK_INT >= 21) { // Android 5.0、5.1、6.0、7.0、7.1
            return buildClassLoaderWithNoMultidex5_7(sourceDir, optimizedDir, nativeLibraryDir);
        } else if (Build.VERSION.SDK_INT <= 28 && Build.VERSION.SDK_INT >= 26) { // Android 8.0、8.1、9.0
            return buildClassLoaderWithNoMultidex8_9(sourceDir, optimizedDir, nativeLibraryDir);
        } else { // Android 10+ >= 29(Q)
            return buildClassLoaderWithNoMultidex10AndAbove(sourceDir, optimizedDir, nativeLibraryDir);
        }
    }

    private PluginClassLoader2 buildClassLoaderWithNoMultidex5_7(String sourceDir, String optimizedDir, String nativeLibraryDir) {
        boolean enableSkipOat = false;

        // Skipping applies only when the helper accepts this SDK and the OAT files are not fully
        // usable; skipping means the loader gets a null optimized directory.
        if (Dex2OatHelper.isSkipDexOptAndDex2OatRightVersion(Build.VERSION.SDK_INT)) {
            // OAT文件未完整可用时才跳过优化
            enableSkipOat = !Dex2OatHelper.isOatFileUsedFull(true, optimizedDir, sourceDir);
        }

        PluginLogger.info("mira/load", "BasePluginLoader buildClassLoaderWithNoMultidex5_7, enableSkipOat=" + enableSkipOat + ", optimizedDir=" + optimizedDir + ", sourceDir=" + sourceDir);
        PluginClassLoader2 classLoader = buildClassLoaderWithNormal(sourceDir, enableSkipOat ? null : optimizedDir, nativeLibraryDir);
        return classLoader;
    }

    private PluginClassLoader2 buildClassLoaderWithNoMultidex8_9(String sourceDir, String optimizedDir, String nativeLibraryDir) {
        boolean enableSkipOat = false;
        if (Dex2OatHelper.isSkipDexOptAndDex2OatRightVersion(Build.VERSION.SDK_INT)) {
            // OAT文件未完整可用时才跳过优化
            enableSkipOat = !Dex2OatHelper.isOatFileUsedFull(true, optimizedDir, sourceDir);
        }
        PluginLogger.info("mira/load", "BasePluginLoader buildClassLoaderWithNoMultidex8_9, enableSkipOat=" + enableSkipOat + ", optimizedDir=" + optimizedDir + ", sourceDir=" + sourceDir);
        // When skipping, the loader gets an empty source path and the dex is then loaded from
        // memory into it, so the file on disk is never opened by the loader itself.
        if (enableSkipOat) {
            //让ClassLoader不加载原始的dex文件，dex改为从内存加载
            PluginClassLoader2 classLoader = buildClassLoaderWithNormal("", optimizedDir, nativeLibraryDir);
            InMemoryDex.loadInMemoryDexForClassLoader(classLoader, sourceDir);
            return classLoader;
        }

        return buildClassLoaderWithNormal(sourceDir, optimizedDir, nativeLibraryDir);
    }

    private PluginClassLoader2 buildClassLoaderWithNoMultidex10AndAbove(String sourceDir, String optimizedDir, String nativeLibraryDir) {
        return buildClassLoaderWithNormal(sourceDir, optimizedDir, nativeLibraryDir);
    }

    private PluginClassLoader2 buildClassLoaderWithMultidex(String sourceDir, String optimizedDir, String nativeLibraryDir) {
        boolean enableSkipOat = false;
        // The split list is used only for the OAT usability check; the loaders receive the
        // colon-joined string.
        String[] sourceDirs = sourceDir.split(":");
        // Skipping is considered only when direct dex loading is supported and the runtime is not
        // ART.
        if (PluginMultiDexCompat.isSupportDirectDex() && !PluginMultiDexCompat.isArt()) {
            if (Dex2OatHelper.isSkipDexOptAndDex2OatRightVersion(Build.VERSION.SDK_INT)) {
                // OAT文件未完整可用时才跳过优化
                enableSkipOat = !Dex2OatHelper.isOatFileUsedFull(false, optimizedDir, sourceDirs);
            }
        }
        PluginLogger.info("mira/load", "BasePluginLoader buildClassLoaderWithMultidex, enableSkipOat=" + enableSkipOat
                + ", isArt=" + PluginMultiDexCompat.isArt()
                + ", isSupportDirectDex=" + PluginMultiDexCompat.isSupportDirectDex()
                + ", optimizedDir = " + optimizedDir
                + ", sourceDir = " + sourceDir);
        if (enableSkipOat) {
            return buildClassLoaderWithMultidexAndDirectDex(sourceDir, optimizedDir, nativeLibraryDir);
        }
        return buildClassLoaderWithNormal(sourceDir, optimizedDir, nativeLibraryDir);
    }

    /**
     * Multidex的插件dex，加载到ClassLoader里
     */
    private PluginClassLoader2 buildClassLoaderWithMultidexAndDirectDex(String sourceDir, String optimizedDir, String nativeLibraryDir) {
        // Starts null and stays null when no elements are loaded or when loading or the field
        // expansion fails. createClassLoader then throws "classLoader is null".
        PluginClassLoader2 classLoader = null;
        try {
            Object[] dexElementsIncludePlugin = DexElementsHelper.loadDexElements(sourceDir, optimizedDir);
            if (dexElementsIncludePlugin != null && dexElementsIncludePlugin.length > 0) {
                // An empty-source loader is built and the loaded elements are appended to its
                // pathList's dexElements field, so classes come only from those elements.
                PluginClassLoader2 newClassLoader = buildClassLoaderWithNormal("", optimizedDir, nativeLibraryDir);
                DexElementsHelper.expandFieldArray(newClassLoader.pathList, "dexElements", dexElementsIncludePlugin);
                PluginLogger.info("mira/load", "BasePluginLoader buildClassLoaderWithMultidexAndDirectDex success, sourceDir="
                        + sourceDir
                        + ", optimizedDir=" + optimizedDir
                        + ", nativeLibDir=" + nativeLibraryDir);
                classLoader = newClassLoader;
            }
        } catch (IOException e) {
            PluginLogger.error("mira/load", "BasePluginLoader directLoadDex fail", e);
        } catch (IllegalAccessException e) {
            PluginLogger.error("mira/load", "BasePluginLoaderexpandFieldArray fail", e);
        }


        return classLoader;
    }

    /**
     * 构建一个PluginClassLoader2
     */
    private PluginClassLoader2 buildClassLoaderWithNormal(String sourceDir, String optimizedDir, String nativeLibraryDir) {
        // The parent is the system class loader, and a null optimized directory is passed on as a
        // null File rather than an empty path.
        return new PluginClassLoader2(sourceDir,
                optimizedDir == null ? null : new File(optimizedDir),
                nativeLibraryDir,
                ClassLoader.getSystemClassLoader());
    }


}
