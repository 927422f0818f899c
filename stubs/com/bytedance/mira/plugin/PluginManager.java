/* Stand-in for the outside SDK class com.bytedance.mira.plugin.PluginManager (installs plugin files and keeps their records; loading makes the already-present classes reachable and runs the application the plugin file's manifest names); only the members this project calls. */
package com.bytedance.mira.plugin;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.mira.Mira;
import com.bytedance.mira.MiraPluginEventListener;
import com.bytedance.mira.core.MetaManager;
import com.bytedance.mira.core.PluginClassLoader;
import com.bytedance.mira.event.PluginEventManager;
import com.bytedance.mira.helper.PluginDirHelper;
import com.bytedance.mira.log.MiraLogger;
import com.bytedance.mira.oat.Dex2OatHelper;
import com.bytedance.mira.util.EncryptUtils;
import com.bytedance.mira.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records: installed versions and MD5s persist in MetaManager ("plugin_meta_data" prefs) and the
 * files under PluginDirHelper; Plugin objects and the loaded state live in memory per process.
 */
public class PluginManager {
    private static final String TAG = "mira/plugin";
    private static final PluginManager sInstance = new PluginManager();

    /** Plugins loaded in this process, by package name. */
    public final Map<String, Plugin> mPlugins = new ConcurrentHashMap<>();

    // Written by the host by reflection (plugin version once the base plugin is loaded).
    private int mUpdateVersionCode;

    private final ConcurrentHashMap<String, Plugin> records = new ConcurrentHashMap<>();
    private final List<MiraPluginEventListener> listeners = new CopyOnWriteArrayList<>();

    public static PluginManager getInstance() {
        return sInstance;
    }

    /** The host's update version: the value set by the host if any, else the host's versionCode. */
    public int getHostUpdateVerCode() {
        if (mUpdateVersionCode != 0) {
            return mUpdateVersionCode;
        }
        Context context = Mira.getAppContext();
        if (context == null) {
            return 0;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info == null ? 0 : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The record of the package; a record for an unknown name is created (not installed). */
    public Plugin getPlugin(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        Plugin plugin = records.get(packageName);
        if (plugin == null) {
            plugin = new Plugin(packageName);
            syncFromMeta(plugin);
            readInternalConfig(plugin);
            Plugin prev = records.putIfAbsent(packageName, plugin);
            if (prev != null) {
                plugin = prev;
            }
        }
        return plugin;
    }

    public boolean isPluginPackage(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        Context context = Mira.getAppContext();
        if (context != null && packageName.equals(context.getPackageName())) {
            return false;
        }
        return records.containsKey(packageName) || MetaManager.getInst().getInstalledVersion(packageName) >= 0;
    }

    /** Every known plugin: the ones the host's plugins.json names, the installed ones and any asked about in this process. */
    public List<Plugin> listPlugins() {
        for (String name : MetaManager.getInst().getInstalledPackageNames()) {
            getPlugin(name);
        }
        org.json.JSONArray config = readConfig();
        for (int i = 0; i < config.length(); i++) {
            getPlugin(config.optJSONObject(i).optString("packagename"));
        }
        return new ArrayList<>(records.values());
    }

    public List<Plugin> listPluginConfigs() {
        return listPlugins();
    }

    /** Re-reads the persistent records into plugins that are not loaded. */
    public void refreshPluginConfig() {
        for (Plugin plugin : records.values()) {
            if (!plugin.isActive()) {
                syncFromMeta(plugin);
            }
        }
    }

    public void addPluginEventListener(MiraPluginEventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Copies the plugin file to its version dir and records package and version (read from the
     * file's manifest). Returns false when the file cannot be read as a package or copied.
     */
    public boolean syncInstall(File file) {
        Context context = Mira.getAppContext();
        if (context == null || file == null || !file.isFile()) {
            return false;
        }
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        } catch (Exception e) {
            MiraLogger.e(TAG, "read package info failed: " + file);
        }
        if (info == null || TextUtils.isEmpty(info.packageName)) {
            MiraLogger.e(TAG, "not a package file: " + file);
            return false;
        }
        String pkg = info.packageName;
        int version = info.versionCode;
        File target = new File(PluginDirHelper.getSourceFile(pkg, version));
        boolean ok = copy(file, target);
        if (ok) {
            MetaManager.getInst().setInstalledVersion(pkg, version);
            MetaManager.getInst().setInstalledPluginMd5(pkg, EncryptUtils.encryptMD5File2String(target));
            // Marks the new version as waiting for a full compile.
            Dex2OatHelper.getOatSharedPreferences(context).edit().putInt(pkg, version).apply();
            Plugin plugin = getPlugin(pkg);
            // A loaded plugin keeps running its version; the new one is used from the next start.
            if (!plugin.isActive()) {
                plugin.mVersionCode = version;
                plugin.mLifeCycle = Plugin.LIFE_INSTALLED;
            }
            MiraLogger.d(TAG, "installed " + pkg + " version " + version);
        } else {
            Plugin plugin = getPlugin(pkg);
            if (plugin.isUninstalled()) {
                plugin.mLifeCycle = Plugin.LIFE_INSTALL_FAILED;
            }
        }
        PluginEventManager.getInstance().onEvent(ok ? 21000 : 22000, pkg, version,
                ok ? null : new IOException("copy plugin file failed: " + file));
        for (MiraPluginEventListener l : listeners) {
            l.onPluginInstallResult(pkg, ok);
        }
        return ok;
    }

    /**
     * Loads an installed plugin: resolves it with the project's PluginResolver when present and
     * gives it a class loader over the app class path. Returns true when it is loaded.
     */
    public boolean loadPlugin(String packageName) {
        Plugin plugin = getPlugin(packageName);
        if (plugin == null) {
            return false;
        }
        synchronized (plugin) {
            if (plugin.isActive()) {
                return true;
            }
            if (!plugin.isInstalled()) {
                return false;
            }
            if (!new File(PluginDirHelper.getSourceFile(plugin.mPackageName, plugin.mVersionCode)).isFile()) {
                // The record points at a file that is gone.
                MetaManager.getInst().removeInstalled(plugin.mPackageName);
                plugin.mVersionCode = 0;
                plugin.mLifeCycle = Plugin.LIFE_NONE;
                return false;
            }
            if (plugin.isUnresolved()) {
                plugin.mLifeCycle = Plugin.LIFE_RESOLVING;
                plugin.mLifeCycle = resolve(plugin) ? Plugin.LIFE_RESOLVED : Plugin.LIFE_RESOLVE_FAILED;
            }
            if (!plugin.isResolvedExactly()) {
                PluginEventManager.getInstance().onEvent(32000, packageName, plugin.mVersionCode, null);
                return false;
            }
            PluginClassLoader loader = new PluginClassLoader(plugin.mPackageName);
            PluginLoader.sCachedPluginClassLoader.put(plugin.mPackageName, loader);
            plugin.mLifeCycle = Plugin.LIFE_ACTIVE;
            mPlugins.put(plugin.mPackageName, plugin);
            startApplication(plugin, loader);
        }
        PluginEventManager.getInstance().onEvent(31000, packageName, plugin.mVersionCode, null);
        // Load events reach the listeners on the main thread (the splash hands over to the plugin
        // from its callback), also when the load runs on a background thread.
        Runnable notify = () -> {
            for (MiraPluginEventListener l : listeners) {
                l.onPluginLoaded(packageName);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notify.run();
        } else {
            new Handler(Looper.getMainLooper()).post(notify);
        }
        return true;
    }

    /** Uninstalls: drops the records and the plugin's files. A loaded plugin stays usable in this process. */
    public void delete(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        MetaManager.getInst().removeInstalled(packageName);
        Context context = Mira.getAppContext();
        if (context != null) {
            Dex2OatHelper.getOatSharedPreferences(context).edit().remove(packageName).apply();
        }
        deleteRecursively(new File(PluginDirHelper.getPackageDir(packageName)));
        Plugin plugin = records.get(packageName);
        if (plugin != null && !plugin.isActive()) {
            plugin.mVersionCode = 0;
            plugin.mLifeCycle = Plugin.LIFE_NONE;
        }
    }

    /** Forgets the in-memory state (used when the app data dir changes, e.g. a new test app). */
    public void reset() {
        records.clear();
        mPlugins.clear();
        listeners.clear();
        PluginLoader.sCachedPluginClassLoader.clear();
        mUpdateVersionCode = 0;
    }

    private void syncFromMeta(Plugin plugin) {
        int version = Mira.getAppContext() == null ? -1 : MetaManager.getInst().getInstalledVersion(plugin.mPackageName);
        if (version >= 0) {
            plugin.mVersionCode = version;
            if (plugin.isUninstalled()) {
                plugin.mLifeCycle = Plugin.LIFE_INSTALLED;
            }
        } else {
            plugin.mVersionCode = 0;
            plugin.mLifeCycle = Plugin.LIFE_NONE;
        }
    }

    /**
     * The host's plugins are listed in its asset "plugins.json": [{"packagename": "..."}], with
     * "versioncode" and "md5" for a copy shipped inside the host apk.
     */
    private static void readInternalConfig(Plugin plugin) {
        org.json.JSONArray list = readConfig();
        for (int i = 0; i < list.length(); i++) {
            org.json.JSONObject item = list.optJSONObject(i);
            if (plugin.mPackageName.equals(item.optString("packagename"))) {
                plugin.mInternalPluginVersion = item.optInt("versioncode");
                plugin.mInternalPluginMD5 = item.optString("md5");
            }
        }
    }

    private static org.json.JSONArray readConfig() {
        Context context = Mira.getAppContext();
        if (context != null) {
            try (InputStream in = context.getAssets().open("plugins.json")) {
                java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
                IOUtils.copyStream(in, text);
                return new org.json.JSONArray(text.toString("UTF-8"));
            } catch (Exception e) {
                MiraLogger.d(TAG, "no plugin config: " + e);
            }
        }
        return new org.json.JSONArray();
    }

    /**
     * Runs the plugin's application, the class its file's manifest names in
     * {@code <application android:name>}: created through the plugin's class loader, attached to
     * the host's context, then onCreate. A file that names none starts nothing.
     */
    private static void startApplication(Plugin plugin, ClassLoader loader) {
        Context context = Mira.getAppContext();
        String file = PluginDirHelper.getSourceFile(plugin.mPackageName, plugin.mVersionCode);
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file, 0);
        if (info == null || info.applicationInfo == null || TextUtils.isEmpty(info.applicationInfo.className)) {
            return;
        }
        try {
            Application app = (Application) loader.loadClass(info.applicationInfo.className).newInstance();
            Method attach = Application.class.getDeclaredMethod("attach", Context.class);
            attach.setAccessible(true);
            attach.invoke(app, context);
            app.onCreate();
        } catch (Throwable t) {
            MiraLogger.e("start plugin application failed: " + plugin.mPackageName, t);
        }
    }

    // The resolver is the project's own class; it is reached by name so this stand-in does not depend on it.
    private static boolean resolve(Plugin plugin) {
        try {
            Class<?> cls = Class.forName("com.bytedance.mira.pm.PluginResolver");
            Object resolver = cls.getMethod("getInstance").invoke(null);
            Method resolve = cls.getMethod("resolve", Plugin.class);
            return Boolean.TRUE.equals(resolve.invoke(resolver, plugin));
        } catch (ClassNotFoundException e) {
            return true;
        } catch (Throwable t) {
            MiraLogger.e("resolve failed: " + plugin.mPackageName, t);
            return false;
        }
    }

    private static boolean copy(File from, File to) {
        File parent = to.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (from.getAbsoluteFile().equals(to.getAbsoluteFile())) {
            return true;
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            IOUtils.copyStream(in, out);
            return true;
        } catch (Exception e) {
            MiraLogger.e("copy plugin file failed: " + from, e);
            to.delete();
            return false;
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
