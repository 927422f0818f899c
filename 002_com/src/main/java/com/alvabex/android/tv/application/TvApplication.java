/*
 * Starts the host application before any real application code runs. attachBaseContext sets up
 * Mira and Pluto, registers common parameters and report URLs with c_2, and installs or loads the
 * base plugin com.xsg.tv.plugin when needed. It then creates TvApplicationDelegate by reflection
 * and forwards attachBaseContext and onCreate to it. Plugin state lives in directories from
 * PluginDirHelper and PluginPathHelper and in the plugin_meta_data preferences; the clear* helpers
 * and deleteRecursively wipe it on a first launch or a failed load. The static baseInstallDone
 * flag limits the install work to one pass per process.
 */
package com.alvabex.android.tv.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bytedance.mira.Mira;
import com.bytedance.mira.core.MetaManager;
import com.bytedance.mira.helper.ActivityThreadHelper;
import com.bytedance.mira.helper.PluginDirHelper;
import com.bytedance.mira.log.MiraLogger;
import com.bytedance.mira.plugin.Plugin;
import com.bytedance.mira.plugin.PluginManager;
import com.bytedance.mira.plugin.hook.flipped.Flipped;
import com.bytedance.mira.util.EncryptUtils;
import com.bytedance.mira.util.IOUtils;
import com.bytedance.snare.a_2;
import com.bytedance.snare.c_2;
import com.bytedance.snare.e;
import com.bytedance.snare.java.CrashCatchDispatcher;
import com.alvabex.android.tv.application.log.AppLogger;
import com.alvabex.android.tv.application.arch.PluginPathHelper;
import com.alvabex.android.tv.application.arch.loader.ClassLoaderPatcher;
import com.alvabex.android.tv.hook.ClassLoaderHelper;
import com.pluto.Pluto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class TvApplication extends Application {
    /**
     * Created in attachBaseContext and null until then; onCreate calls it without a check, so it
     * relies on attachBaseContext having succeeded.
     */
    private static Application delegateApp;
    /**
     * Taken from the app_setting store's enable_update_base_plugin int, where only 1 keeps it
     * true. A failed reflective read leaves the current value, which starts as true.
     */
    private static boolean enableBaseUpdate = true;
    /**
     * Static, so it holds for the whole process; a repeated attachBaseContext in the same process
     * skips the base install block.
     */
    public static boolean baseInstallDone;
    /**
     * Set in the constructor, before attachBaseContext, so the time logged in onCreate covers the
     * whole attach phase.
     */
    private static long startTime;
    /**
     * Cache for resolveProcessName; null or empty means it is not resolved yet.
     */
    private String processName;
    /**
     * Loaded on first use by getConfig; stays an empty Properties if the asset can't be read.
     */
    private Properties ssProperties;

    public TvApplication() {
        startTime = SystemClock.elapsedRealtime();
    }

    public static Application getDelegate() {
        return delegateApp;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        c_2.a(this);
        // Mira's context must be set here, because the reflective Pluto lookups and the asset
        // reads in getConfig go through Mira.getAppContext().
        Mira.setAppContext(this);
        Pluto.init(new XGPlutoAdapter(resolveProcessName(base), base));
        // a() builds a new map on each call: fixed version values, the host update code, and two
        // ss.properties entries that default to "". b() returns device_id from applog_stats, or ""
        // if it is unset. c() always returns 0.
        c_2.a(base, new a_2() {
            @Override
            public Map<String, Object> a() {
                Map<String, Object> commonParams = new HashMap<>();
                commonParams.put("aid", 451453);
                commonParams.put("app_version", "4.3.0");
                commonParams.put("version_code", 430);
                commonParams.put("update_version_code", PluginManager.getInstance().getHostUpdateVerCode());
                commonParams.put("release_build", getConfig("release_build", ""));
                commonParams.put("channel", getConfig("meta_umeng_channel", ""));
                return commonParams;
            }

            @Override
            public String b() {
                return Pluto.getSharedPreferences(base, "applog_stats", Context.MODE_PRIVATE).getString("device_id", "");
            }

            @Override
            public long c() {
                return 0L;
            }
        });
        // Called before the reflection on private platform fields later in this method
        // (mInitialApplication and the Application callback fields).
        Flipped.invokeHiddenApiRestrictions();

        String apiHost = Pluto.getSharedPreferences(base, "host_domain_info", Context.MODE_PRIVATE)
                .getString("api_host", null);
        if (!TextUtils.isEmpty(apiHost)) {
            if (!apiHost.startsWith("http")) {
                apiHost = "https://" + apiHost;
            }
            if (!apiHost.endsWith("/")) {
                apiHost = apiHost + "/";
            }
            c_2.a().a(apiHost + "monitor/collect/c/exception");
            c_2.a().b(apiHost + "monitor/collect/c/crash");
        }

        // Runs before installBasePlugin, so on a first launch the download directory is already
        // emptied and no older downloaded jar is installed.
        runFirstLaunchCleanup(base);

        try {
            // getPluto is reached through getDeclaredMethod and setAccessible, not a direct call;
            // any exception is swallowed.
            Method method = Pluto.class.getDeclaredMethod("getPluto", Context.class, String.class);
            method.setAccessible(true);
            Pluto pluto = (Pluto) method.invoke(null, Mira.getAppContext(), "app_setting");
            enableBaseUpdate = pluto.getInt("enable_update_base_plugin", 1) == 1;
        } catch (Exception e) {
        }

        if (!baseInstallDone) {
            boolean baseUpdated = false;
            // When updates are enabled, a downloaded jar is installed first. Version directories
            // that don't match the host update code are then removed, and loadPlugin's result
            // decides whether the updated plugin is in use.
            if (enableBaseUpdate) {
                installBasePlugin();
                deleteOldBasePluginCaches();
                baseUpdated = BasePluginLoader.getInstance().loadPlugin();
            }

            // Only the main process removes metadata and directories, so other processes that
            // start at the same time do not delete files twice.
            if (isMainProcess(base)) {
                if (!baseUpdated) {
                    try {
                        Method method = Pluto.class.getDeclaredMethod("getPluto",
                                Context.class, String.class);
                        method.setAccessible(true);
                        Pluto pluto = (Pluto) method.invoke(null, Mira.getAppContext(),
                                "plugin_meta_data");
                        // With installed version 12, the removed keys are com.xsg.tv.plugin-12,
                        // HOST_MAX_com.xsg.tv.plugin_12, HOST_MIN_com.xsg.tv.plugin_12 and the
                        // version-free MD5_com.xsg.tv.plugin. Each removal is committed on its
                        // own.
                        String pluginVersion = String.valueOf(Mira.getInstalledPluginVersion("com.xsg.tv.plugin"));
                        pluto.edit().remove("com.xsg.tv.plugin-" + pluginVersion).commit();
                        pluto.edit().remove("HOST_MAX_com.xsg.tv.plugin_" + pluginVersion).commit();
                        pluto.edit().remove("HOST_MIN_com.xsg.tv.plugin_" + pluginVersion).commit();
                        pluto.edit().remove("MD5_com.xsg.tv.plugin").commit();
                    } catch (Exception e) {
                    }
                    clearBasePluginCache();
                } else {
                    // The updated plugin was loaded, so the whole internal plugin directory from
                    // PluginPathHelper is deleted.
                    clearInternalBasePluginCache();
                }
            }

            if (!baseUpdated) {
                // Runs in every process when no updated plugin was loaded. Passing true allows one
                // clean-up and retry before startup fails.
                installSecondaryDex(true);
            }
            baseInstallDone = true;
        }

        setInitialApplication(this);
        e.d();
        c_2.b();

        try {
            // The delegate is resolved by name through the class loader that loaded Mira. Any
            // failure from here on is logged and rethrown, which aborts startup.
            Class<?> delegateClass = Mira.class.getClassLoader().loadClass("com.alvabex.android.tv.application.TvApplicationDelegate");
            delegateApp = (Application) delegateClass.getConstructor().newInstance();
            // Done before the delegate's attachBaseContext, so callbacks it registers from then on
            // go into containers this instance shares.
            copyCallbacksFrom(delegateApp);
            delegateClass.getMethod("attachBaseContext", Context.class).invoke(delegateApp, base);
            correctUncaughtHandler();
            e.e();
        } catch (Throwable e) {
            AppLogger.log("mira/load", "TvApplication", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads mDefaultHandler from the imported CrashCatchDispatcher singleton. It writes that value
     * into the same-named field of the CrashCatchDispatcher class in the other package, found
     * through ClassLoaderHelper, only when the two differ. Any failure is just printed to standard
     * output.
     */
    private void correctUncaughtHandler() {
        try {
            Field defaultHandler = CrashCatchDispatcher.class.getDeclaredField("mDefaultHandler");
            defaultHandler.setAccessible(true);
            Object mDefaultHandler = defaultHandler.get(CrashCatchDispatcher.getInstance());

            Class<?> dispatcherCopyClazz = ClassLoaderHelper.forName("com.bytedance.crash.java.CrashCatchDispatcher");
            Field defaultHandlerField = dispatcherCopyClazz.getDeclaredField("mDefaultHandler");
            defaultHandlerField.setAccessible(true);
            Method getInstanceMethod = dispatcherCopyClazz.getDeclaredMethod("getInstance");
            Object dispatcherCopy = getInstanceMethod.invoke(null);
            Object copyHandler = defaultHandlerField.get(dispatcherCopy);
            if(!copyHandler.equals(mDefaultHandler)) {
                defaultHandlerField.set(dispatcherCopy, mDefaultHandler);
            }
        } catch (Throwable e) {
            System.out.println("correctDefaultUncaughtExceptionHandlerCopy error:" + e.toString());
        }
    }

    /**
     * Main process only. The is_mw_project flag records that the full wipe has run, so it happens
     * once until that preference is cleared. commit() writes at once, before the install step that
     * follows.
     */
    private void runFirstLaunchCleanup(Context context) {
        if (isMainProcess(context)) {
            SharedPreferences prefs = Pluto.getSharedPreferences(context, "mw_project", Context.MODE_PRIVATE);
            if (!prefs.getBoolean("is_mw_project", false)) {
                clearAllPluginCaches(context);
                prefs.edit().putBoolean("is_mw_project", true).commit();
            }
        }
    }

    /**
     * Wipes Mira's base directory, the download directory and the internal plugin directory, then
     * empties plugin_meta_data.
     */
    private void clearAllPluginCaches(Context context) {
        clearMiraPluginCache();
        clearDownloadCache();
        clearInternalBasePluginCache();
        SharedPreferences pluginMeta = Pluto.getSharedPreferences(context, "plugin_meta_data", Context.MODE_PRIVATE);
        pluginMeta.edit().clear().commit();
    }

    private boolean isMainProcess(Context context) {
        // The main process is named after the package; an unresolved (null) name counts as not
        // main.
        return TextUtils.equals(resolveProcessName(context), context.getPackageName());
    }

    /**
     * Keeps only the directory for the current host update code. With code 7, version-5 and
     * version-6 are deleted, version-7 stays, and names such as version-7a or other files don't
     * match the pattern.
     */
    private void deleteOldBasePluginCaches() {
        int hostVerCode = PluginManager.getInstance().getHostUpdateVerCode();
        String pluginPath = PluginPathHelper.getPluginDir("com.xsg.tv.plugin");
        File[] children = new File(pluginPath).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file != null
                        && file.getName().matches("^version-(\\d+)$")
                        && !file.getName().equals("version-" + hostVerCode);
            }
        });

        if (children != null) {
            for (File dir : children) {
                deleteRecursively(dir);
                AppLogger.log("mira/install", "TvApplication " + "deleteOldInternalBasePluginCache" + ", dir=" + dir);
            }
        }
    }

    /**
     * Asks ActivityManager first and falls back to /proc. A null process list or any other
     * exception there falls through to the /proc read. A non-empty result is cached for later
     * calls.
     */
    private String resolveProcessName(Context context) {
        if (TextUtils.isEmpty(processName)) {
            try {
                int pid = android.os.Process.myPid();
                ActivityManager manager = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                    if (processInfo.pid == pid) {
                        processName = processInfo.processName;
                        break;
                    }
                }
            } catch (Exception e) {
            }
            if (TextUtils.isEmpty(processName)) {
                processName = readProcCmdline();
            }
        }
        return processName;
    }

    private String readProcCmdline() {
        BufferedReader reader = null;
        String cmdline;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/" + android.os.Process.myPid() + "/cmdline"), "iso-8859-1"));
            int ch;
            StringBuilder sb = new StringBuilder();
            // read() returns 0 at the NUL byte after the first argument and -1 at end of file, so
            // only the process name is kept. iso-8859-1 maps each byte to exactly one char.
            while ((ch = reader.read()) > 0) {
                sb.append((char) ch);
            }
            cmdline = sb.toString();
        } catch (Throwable th) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
            // Any read error yields null, which later makes isMainProcess false.
            return null;
        }
        try {
            reader.close();
        } catch (Exception e) {
        }
        return cmdline;
    }

    /**
     * Sets this instance's callback fields to the very objects held by realApp. Both applications
     * then share one set of containers, and later registrations on realApp are seen here. All
     * three field lookups run before any set, so a missing field changes nothing and is only
     * logged.
     */
    private void copyCallbacksFrom(Application realApp) {
        if (realApp == null) {
            return;
        }
        try {
            Field mComponentCallbacksField;
            try {
                mComponentCallbacksField = Application.class.getDeclaredField("mComponentCallbacks");
            } catch (NoSuchFieldException e) {
                // Newer platforms (SDK 35 here) keep the component callbacks in mCallbacksController.
                mComponentCallbacksField = Application.class.getDeclaredField("mCallbacksController");
            }
            Field mActivityLifecycleCallbacksField = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
            Field mAssistCallbacksField = Application.class.getDeclaredField("mAssistCallbacks");

            mComponentCallbacksField.setAccessible(true);
            mActivityLifecycleCallbacksField.setAccessible(true);
            mAssistCallbacksField.setAccessible(true);

            mComponentCallbacksField.set(this, mComponentCallbacksField.get(realApp));
            mActivityLifecycleCallbacksField.set(this, mActivityLifecycleCallbacksField.get(realApp));
            mAssistCallbacksField.set(this, mAssistCallbacksField.get(realApp));
        } catch (Exception e) {
            AppLogger.log(TvApplication.class.getSimpleName(), "copyRealCallbacks", e);
        }
    }

    /**
     * Picks the first com.xsg.tv.plugin*.jar in the download directory. listFiles has no set
     * order, so with several matches any one may be chosen. On the local_test channel it falls
     * back to TV.apk in the push directory, then in /data/local/tmp. The source file is deleted
     * after syncInstall whether or not the install succeeded.
     */
    private boolean installBasePlugin() {
        boolean isLocalTest = getConfig("meta_umeng_channel", "").equals("local_test");
        File targetFile = null;
        File[] files = new File(PluginDirHelper.getDownloadDir()).listFiles(
                new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filter) {
                        return filter.startsWith("com.xsg.tv.plugin") && filter.endsWith(".jar");
                    }
                });
        if (files != null && files.length > 0) {
            targetFile = files[0];
        }
        if (targetFile == null && isLocalTest) {
            targetFile = new File(PluginDirHelper.getPushDir(), "TV.apk");
            MiraLogger.d("mira/install", targetFile.getAbsolutePath());
            if (!targetFile.exists()) {
                targetFile = new File("/data/local/tmp", "TV.apk");
            }
        }
        boolean installed = false;
        if (targetFile != null && targetFile.exists()) {
            AppLogger.log("mira/install", "TvApplication " + "install base plugin" + ", " + "file = " + targetFile);
            installed = PluginManager.getInstance().syncInstall(targetFile);
            targetFile.delete();
        } else {
            AppLogger.log("mira/install", "TvApplication " + "no base plugin needs to be installed");
        }
        return installed;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Forwards to the delegate after the platform's own onCreate, then logs the time since the
        // constructor.
        delegateApp.onCreate();
        AppLogger.log("mira/install", "TvApplication " + "startup time: " + (SystemClock.elapsedRealtime() - startTime) + "ms");

    }

    /**
     * Points ActivityThread's private mInitialApplication at app. On failure it logs and returns
     * false.
     */
    private boolean setInitialApplication(Application app) {
        try {
            Class<?> cls = ClassLoaderHelper.forName("android.app.ActivityThread");
            Field field = cls.getDeclaredField("mInitialApplication");
            field.setAccessible(true);
            field.set(ActivityThreadHelper.currentActivityThread(), app);
            return true;
        } catch (Exception e) {
            MiraLogger.e("TvApplication", e);
            return false;
        }
    }

    /**
     * Extracts the bundled APK if needed and compares the plugin's internal MD5 with the recorded
     * one; case is ignored and a mismatch throws. It then builds an ApplicationInfo for the
     * extracted APK, creates and patches a class loader, and runs tryDex2oat. Any throwable,
     * including a null plugin, leads once to clearCachesAndRetry and a second attempt with retry
     * false. A failure on that second attempt throws RuntimeException.
     */
    private boolean installSecondaryDex(boolean retry) {
        try {
            File tvApkFile = new File(PluginPathHelper.getPluginApkPath("com.xsg.tv.plugin",
                    PluginManager.getInstance().getHostUpdateVerCode()));
            copyBaseApkIfNeeded(tvApkFile);
            Plugin tvPlugin = PluginManager.getInstance().getPlugin("com.xsg.tv.plugin");
            String mdFromJson = tvPlugin.mInternalPluginMD5;
            String md5FromApk = MetaManager.getInst().getInstalledPluginMd5("com.xsg.tv.plugin");
            if (!mdFromJson.equalsIgnoreCase(md5FromApk)) {
                IOException ex = new IOException("md5 not match, md5 from json=" +
                        mdFromJson + ", from installed apk=" + md5FromApk);
                throw ex;
            }
            ApplicationInfo ai = new ApplicationInfo();
            ai.sourceDir = tvApkFile.getAbsolutePath();
            ai.packageName = "com.xsg.tv.plugin";
            ai.nativeLibraryDir = PluginPathHelper.getNativeLibDir("com.xsg.tv.plugin",
                    PluginManager.getInstance().getHostUpdateVerCode());
            File dataDir = new File(PluginPathHelper.getDexDir("com.xsg.tv.plugin",
                    PluginManager.getInstance().getHostUpdateVerCode()));
            ClassLoader loader = BasePluginLoader.getInstance()
                    .createClassLoader(ai, PluginManager.getInstance().getHostUpdateVerCode(), dataDir, true);
            ClassLoaderPatcher.patch(loader, false);
            BasePluginLoader.getInstance()
                    .tryDex2oat(ai, PluginManager.getInstance().getHostUpdateVerCode(), true);
            return true;
        } catch (Throwable e) {
            AppLogger.log("mira/install", "TvApplication retry=" + retry, e);
            if (!retry) {
                throw new RuntimeException("installSecondaryDex", e);
            }
            clearCachesAndRetry();
            installSecondaryDex(false);
        }
        return true;
    }

    /**
     * Holds an exclusive lock on mira.lock, so only one process at a time checks and extracts. The
     * existence check happens under the lock, so a file written by another process is reused as it
     * is. The MD5 is recorded only after a full copy.
     */
    private void copyBaseApkIfNeeded(File tvApkFile) throws IOException {
        InputStream srcZip = null;
        OutputStream destZip = null;
        FileLock fileLock = null;
        RandomAccessFile lockRaf = null;
        try {
            File lockFile = new File(PluginPathHelper.getRootDir(), "mira.lock");
            if (!lockFile.exists()) {
                lockFile.createNewFile();
            }
            lockRaf = new RandomAccessFile(lockFile, "rw");
            fileLock = lockRaf.getChannel().lock();
            if (tvApkFile.exists()) {
                return;
            }
            tvApkFile.createNewFile();
            srcZip = Mira.getAppContext().getAssets().open("base.apk");
            destZip = new FileOutputStream(tvApkFile);
            IOUtils.copyStream(srcZip, destZip);
            String md5ForZip = EncryptUtils.encryptMD5File2String(tvApkFile);
            MetaManager.getInst().setInstalledPluginMd5("com.xsg.tv.plugin", md5ForZip);
        } finally {
            if (srcZip != null) {
                try {
                    srcZip.close();
                } catch (IOException e) {
                }
            }
            if (destZip != null) {
                try {
                    destZip.close();
                } catch (IOException e) {
                }
            }
            if (fileLock != null) {
                try {
                    fileLock.release();
                } catch (IOException e) {
                }
            }
            if (lockRaf != null) {
                try {
                    lockRaf.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void clearCachesAndRetry() {
        // getExternalCachePath ends with a slash, so these resolve to .../cache/mediattmp and
        // .../cache/dataloader. The three plugin clears then remove the extracted APK state before
        // the retry.
        File tmpCache = new File(getExternalCachePath(this) + "mediattmp");
        deleteRecursively(tmpCache);
        File dataLoaderCache = new File(getExternalCachePath(this) + "dataloader");
        deleteRecursively(dataLoaderCache);
        File mockUseDiskTest = new File(getCacheFile(this), "mockUseDiskTest");
        deleteRecursively(mockUseDiskTest);
        clearInternalBasePluginCache();
        clearBasePluginCache();
        clearDownloadCache();
    }

    /**
     * Wraps the external cache path, whose directory getExternalCachePath has already tried to
     * create.
     */
    public static File getCacheFile(Context context) {
        String path = getExternalCachePath(context);
        File file = new File(path);
        if (file == null) {
            path = "/data/data/" + context.getPackageName() + "/cache/";
            file = new File(path);
        }
        return file;
    }

    /**
     * "mounted" is the state string for mounted storage. When storage is unavailable or lookup
     * throws, /sdcard/ is used, giving /sdcard/Android/data/<package>/cache/. mkdirs errors are
     * ignored, so the returned path may not exist.
     */
    public static String getExternalCachePath(Context context) {
        File externalStorageDirectory = null;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            try {
                externalStorageDirectory = Environment.getExternalStorageDirectory();
            } catch (Throwable th) {
            }
        }
        if (externalStorageDirectory == null) {
            externalStorageDirectory = new File("/sdcard/");
        }
        String path = externalStorageDirectory.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/cache/";
        File folder = new File(path);
        if (!folder.exists()) {
            try {
                folder.mkdirs();
            } catch (Throwable th) {
            }
        }
        return path;
    }

    /**
     * This clear and the three below each skip a null or empty directory string, delete the
     * directory recursively and log its path.
     */
    public static void clearDownloadCache() {
        String dir = PluginDirHelper.getDownloadDir();
        if (!TextUtils.isEmpty(dir)) {
            deleteRecursively(new File(dir));
            AppLogger.log("mira/install", "TvApplication " + "deletePluginDownloadCache" + ", " + "dir=" + dir);
        }
    }

    public static void clearMiraPluginCache() {
        String dir = PluginDirHelper.getBaseDir();
        if (!TextUtils.isEmpty(dir)) {
            deleteRecursively(new File(dir));
            AppLogger.log("mira/install", "TvApplication " + "deleteMiraPluginCache" + ", " + "dir=" + dir);
        }
    }

    public static void clearInternalBasePluginCache() {
        String dir = PluginPathHelper.getPluginDir("com.xsg.tv.plugin");
        if (!TextUtils.isEmpty(dir)) {
            deleteRecursively(new File(dir));
            AppLogger.log("mira/install", "TvApplication " + "deleteInternalBasePluginCache" + ", " + "dir=" + dir);
        }
    }

    public static void clearBasePluginCache() {
        String dir = PluginDirHelper.getPackageDir("com.xsg.tv.plugin");
        if (!TextUtils.isEmpty(dir)) {
            deleteRecursively(new File(dir));
            AppLogger.log("mira/install", "TvApplication " + "deleteBasePluginCache" + ", " + "dir=" + dir);
        }
    }

    /**
     * Deletes depth first, children before their directory, because a non-empty directory can't be
     * deleted. A plain file is deleted directly, a missing path does nothing, and failed deletes
     * are ignored.
     */
    public static void deleteRecursively(File baseDir) {
        if (baseDir.exists() && baseDir.isDirectory()) {
            File[] files = baseDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                    } else if (file.isDirectory()) {
                        deleteRecursively(file);
                    }
                }
            }
            if (baseDir != null && baseDir.exists()) {
                baseDir.delete();
            }
        } else if (baseDir.exists() && baseDir.isFile()) {
            baseDir.delete();
        }
    }

    /**
     * Loads ss.properties once and reuses it. A missing or unreadable asset leaves the properties
     * empty, so every key returns defaultValue. Values are returned as stored.
     */
    String getConfig(String key, String defaultValue) {
        if (ssProperties == null) {
            ssProperties = new Properties();
            InputStream is = null;
            try {
                is = Mira.getAppContext().getAssets().open("ss.properties");
                ssProperties.load(is);
            } catch (IOException e) {
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        if (ssProperties.containsKey(key)) {
            return (String) ssProperties.get(key);
        }
        return defaultValue;
    }
}
