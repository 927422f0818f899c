package com.alvabex.android.common.businesslib.plugin;

import android.app.Application;

import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.mira.Mira;
import com.bytedance.mira.MiraPluginEventListener;
import com.bytedance.mira.helper.ActivityThreadHelper;
import com.bytedance.mira.util.FieldUtils;
import com.bytedance.morpheus.MorpheusContext;
import com.bytedance.morpheus.MorpheusHostCallback;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.network.NetworkUtilsCompat2;
import com.alvabex.android.common.businesslib.plugin.dexopt.DexOptimizer;
import com.alvabex.android.common.businesslib.plugin.dexopt.PluginInitDispatcher;
import com.alvabex.android.common.businesslib.plugin.loader.MiraClassLoader;
import com.alvabex.android.common.businesslib.plugin.opt.ProxyMiraInstrumentation;
import com.ss.android.common.applog.AppLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin framework setup at startup, and Mira's install and load results passed on to the
 * listeners registered here.
 */
public class XGPluginHelper {

    /**
     * The package of the classes XGCronetDependAdapter reaches by reflection, org.chromium.*.
     */
    private static final String CRONET_PLUGIN_PACKAGE_NAME = "org.chromium";

    public interface PluginFirstInstallListener {
        /**
         * Called with the result of each plugin install; listeners waiting for one plugin check
         * the package name.
         */
        void onPluginFirstInstallResult(String packageName, boolean success);
    }

    public interface PluginLoadListener {
        void onPluginLoaded(String packageName);
    }

    private static final List<PluginFirstInstallListener> sFirstInstallListeners = new CopyOnWriteArrayList<>();
    private static final List<PluginLoadListener> sLoadListeners = new CopyOnWriteArrayList<>();

    private static final MiraPluginEventListener sMiraEventRelay = new MiraPluginEventListener() {
        @Override
        public void onPluginInstallResult(String packageName, boolean success) {
            for (PluginFirstInstallListener listener : sFirstInstallListeners) {
                listener.onPluginFirstInstallResult(packageName, success);
            }
        }

        @Override
        public void onPluginLoaded(String packageName) {
            for (PluginLoadListener listener : sLoadListeners) {
                listener.onPluginLoaded(packageName);
            }
        }
    };

    /**
     * Puts MiraClassLoader in as the app's class loader and, where that went in, the framework's
     * instrumentation ProxyMiraInstrumentation in the ActivityThread; starts Mira through Morpheus
     * in this process (MiraMorpheusImpl decides what runs in which process) and relays Mira's
     * install and load results.
     */
    public static void initOnAttachBaseContext(final Application application, boolean isMainProcess) {
        if (MiraClassLoader.patchClassLoader(application)) {
            try {
                FieldUtils.writeField(ActivityThreadHelper.currentActivityThread(), "mInstrumentation", new ProxyMiraInstrumentation());
            } catch (Exception e) {
                // Activities are created without the fallback.
            }
        }
        // One relay for the process, so a second run of the attach steps adds nothing.
        Mira.registerPluginEventListener(sMiraEventRelay);
        MorpheusContext.init(new MorpheusHostCallback() {
            @Override
            public Application getAppContext() {
                return application;
            }

            @Override
            public Application getContext() {
                return application;
            }

            @Override
            public String getCid() {
                return AppLog.getClientId();
            }

            @Override
            public String post(int maxLength, String url, byte[] data, String contentType) {
                return NetworkUtilsCompat2.postCompressed(maxLength, url, data,
                        NetworkUtils.CompressType.GZIP, contentType);
            }
        });
    }

    /**
     * In the main process: the serial plugin download queue (when its setting is on) and the
     * idle-time dex compile of installed plugins.
     */
    public static void initOnCreate(boolean isMainProcess) {
        if (!isMainProcess) {
            return;
        }
        if (AppSettings.getInstance().qualityPluginDispatcherOpt.enable()) {
            PluginInitDispatcher.start();
        }
        DexOptimizer.scheduleDexOpt();
    }

    public static void registerPluginFirstInstallResult(PluginFirstInstallListener listener) {
        if (listener != null && !sFirstInstallListeners.contains(listener)) {
            sFirstInstallListeners.add(listener);
        }
    }

    public static void unRegisterPluginFirstInstallResult(PluginFirstInstallListener listener) {
        sFirstInstallListeners.remove(listener);
    }

    public static void registerPluginLoadResult(PluginLoadListener listener) {
        if (listener != null && !sLoadListeners.contains(listener)) {
            sLoadListeners.add(listener);
        }
    }

    public static void unRegisterPluginLoadResult(PluginLoadListener listener) {
        sLoadListeners.remove(listener);
    }

    /**
     * Asks Morpheus to fetch the plugin's config and download it now; nothing happens before
     * Morpheus is started.
     */
    public static void forceDownload(String packageName) {
        MorpheusContext.dispatchEvent(packageName);
    }

    /**
     * The installed plugins as a JSON array: [{"packagename": ..., "versioncode": ...}].
     */
    public static String getPluginInfo() {
        JSONArray plugins = new JSONArray();
        for (String packageName : Mira.getInstalledPackageNames()) {
            try {
                JSONObject plugin = new JSONObject();
                plugin.put("packagename", packageName);
                plugin.put("versioncode", Mira.getInstalledPluginVersion(packageName));
                plugins.put(plugin);
            } catch (JSONException ignored) {
            }
        }
        return plugins.toString();
    }

    public static boolean isCronetInstalled() {
        return Mira.isPluginInstalled(CRONET_PLUGIN_PACKAGE_NAME);
    }
}
