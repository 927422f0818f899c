/*
 * Fetches plugin configuration from a server and turns it into uninstall, pre-download and
 * download actions for Mira plugins. The public start methods queue a FetchTask on a single-thread
 * executor. Each task builds a request body with PluginConfigParser, posts it with up to two
 * attempts, and lets the response's "config" section reschedule periodic requests. The "plugin"
 * array then flows through processPluginArray, parsePlugins (offline/revert handling and list
 * partitioning), processSinglePlugin and downloadPlugin. init must run first, because the start
 * methods do nothing while application is null. Auto requests share lastFetchTime and the
 * deferred/download lists, which are rebuilt under the class lock.
 */
package com.bytedance.morpheus.mira.config;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.mira.Mira;
import com.bytedance.mira.log.MiraLogger;
import com.bytedance.mira.plugin.Plugin;
import com.bytedance.morpheus.MorpheusContext;
import com.bytedance.morpheus.StateManager;
import com.bytedance.morpheus.state.PluginState;
import com.bytedance.morpheus.mira.download.InstalledVersionCache;
import com.bytedance.morpheus.mira.download.PluginDownloader;
import com.bytedance.morpheus.mira.download.PreDownloadManager;
import com.bytedance.morpheus.mira.foreground.ConfigLoadNotifier;
import com.bytedance.morpheus.mira.foreground.ForegroundListener;
import com.bytedance.morpheus.mira.foreground.ForegroundTracker;
import com.bytedance.morpheus.mira.monitor.MonitorLogger;
import com.bytedance.morpheus.mira.util.DebugUtils;
import com.bytedance.common.utility.NetworkUtils;
import com.alvabex.android.tv.application.log.AppLogger;
import com.alvabex.jupiter.StringCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginConfigManager {
    private static final String TAG = "morpheus-" + PluginConfigManager.class.getSimpleName();
    /**
     * A single thread means fetches run one at a time in queue order, so only one task at a time
     * writes lastFetchTime and the shared lists.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile PluginConfigManager instance;
    Application application;
    /**
     * Written only after an auto request receives a plugin array. It starts at 0, so the first
     * auto request is never throttled.
     */
    volatile long lastFetchTime;
    /**
     * Both lists hold the outcome of the latest auto request only: type 3 entries go to
     * deferredList, and type 0 and 1 entries go to downloadList.
     */
    private List<PluginConfig> deferredList = new ArrayList<>();
    private List<PluginConfig> downloadList = new ArrayList<>();
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The periodic request currently posted on mainHandler. It is kept so the next
     * scheduleAutoRequest can cancel it before posting a new one.
     */
    private Runnable autoRequestTask = null;

    /**
     * When false, auto requests still parse, partition, handle offline/revert and pre-download,
     * but skip downloading. Explicit requests ignore this flag.
     */
    public boolean autoDownloadEnabled = true;
    /**
     * Turns true after the first auto request is partitioned and stays true.
     */
    public boolean configLoaded = false;

    private PluginConfigManager() {
    }

    public static PluginConfigManager getInstance() {
        if (instance == null) {
            synchronized (PluginConfigManager.class) {
                if (instance == null) {
                    instance = new PluginConfigManager();
                }
            }
        }
        return instance;
    }

    public void init() {
        // The start methods check this field, so calling them before init has no effect.
        this.application = MorpheusContext.getConfig().getContext();

        // 注册前后台监听
        ForegroundTracker.getInstance().addListener(new ForegroundListener() {
            @Override
            public void onForeground() {
                // Coming to the foreground triggers an auto fetch, which FetchTask still throttles
                // to one per five minutes.
                startAutoDownload();
            }

            @Override
            public void onBackground() {
                // Going to the background starts a 1800-second periodic request. A later server
                // interval replaces it.
                scheduleAutoRequest(1800);
            }

            @Override
            public void onPause() {
                // no-op
            }
        });
    }

    // ══════════════════════════════════════════════════════════════════════════
    // 公开 API
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * 全量自动下载
     */
    public void startAutoDownload() {
        if (application != null) {
            MiraLogger.d(TAG, "autoDownload start");
            // Mode 0 is the downloadMode for auto requests. A null plugin name is what marks the
            // task as an auto request.
            new FetchTask(0).
                    executeOnExecutor(executor);
        }
    }

    /**
     * 强制下载
     */
    public void startForceDownload(String packageName) {
        if (application != null) {
            MiraLogger.d(TAG, "forceDownload start :" + packageName);
            // Force and immediate downloads differ only in the downloadMode passed on to
            // PluginDownloader: 0 here, 1 for immediate.
            new FetchTask(packageName, 0).
                    executeOnExecutor(executor);
        }
    }

    /**
     * 立即下载
     */
    public void startImmediateDownload(String packageName) {
        if (application != null) {
            MiraLogger.d(TAG, "downloadImmediately start :" + packageName);
            new FetchTask(packageName, 1).
                    executeOnExecutor(executor);
        }
    }

    /**
     * 按包名查找下载列表中的配置
     */
    private PluginConfig findByPackageName(String packageName) {
        // Searches only downloadList, so entries that were deferred or dropped give null. Uses the
        // same class lock as partitionConfigs so it never sees a half-rebuilt list. packageName
        // must be non-null.
        synchronized (PluginConfigManager.class) {
            for (PluginConfig config : getDownloadList()) {
                if (packageName.equals(config.packageName)) {
                    return config;
                }
            }
        }
        return null;
    }

    public List<PluginConfig> copyDownloadList() {
        synchronized (PluginConfigManager.class) {
            // Returns a snapshot so callers can iterate without holding the lock.
            return new ArrayList<>(getDownloadList());
        }
    }

    public void retryDownload(String packageName) {
        PluginConfig config = findByPackageName(packageName);
        boolean isDebugPackage = DebugUtils.isDebuggable(application);
        // If the package is not in downloadList, config is null and processSinglePlugin swallows
        // the resulting exception, so the retry silently does nothing. The retry runs as an
        // explicit request, so the Wi-Fi-only flag is cleared.
        processSinglePlugin(config, false, 0, isDebugPackage);
    }

    public List<PluginConfig> getDeferredList() {
        // Returns the live list, which the next auto request clears and refills in place.
        return deferredList;
    }

    public List<PluginConfig> getDownloadList() {
        return downloadList;
    }

    /**
     * 自动请求时，按服务端下发的间隔重新调度自动请求。
     */
    void applyConfig(JSONObject did, boolean isAutoRequest) {
        // Only auto requests reschedule. The interval is in seconds with a default of 1800, and
        // scheduleAutoRequest ignores values under 300, keeping any existing schedule.
        if (isAutoRequest) {
            long interval = did.optLong("auto_request_interval", 1800);
            scheduleAutoRequest(interval);
        }
    }

    void processPluginArray(
            JSONArray pluginArray, boolean isAutoRequest, String packageName, int downloadMode) {
        // Returning here also skips the cleanup and pre-download steps below. For auto requests
        // the error report is a no-op, so an empty array is silent.
        if (pluginArray.length() <= 0) {
            reportError(isAutoRequest, packageName, -2,
                    "There is no " + packageName + " in server or current version is last.", null);
            return;
        }
        // For auto requests the returned list is the shared downloadList itself, which
        // processPlugins then iterates outside the lock.
        List<PluginConfig> parsedList = parsePlugins(pluginArray, isAutoRequest);
        if (!isAutoRequest || autoDownloadEnabled) {
            processPlugins(parsedList, isAutoRequest, downloadMode);
        }
        // Pre-download housekeeping runs for every auto request with a non-empty array, even when
        // autoDownloadEnabled is false.
        if (isAutoRequest) {
            PreDownloadManager.getInstance().cleanOldFiles();
            // 启动预下载
            PreDownloadManager.getInstance().preDownloadPlugins();
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // 内部辅助方法
    // ══════════════════════════════════════════════════════════════════════════

    private void processPlugins(
            List<PluginConfig> parsedList, boolean isAutoRequest, int downloadMode) {
        // Checked once per batch instead of once per plugin.
        boolean isDebugPackage = DebugUtils.isDebuggable(application);
        for (PluginConfig config : parsedList) {
            processSinglePlugin(config, isAutoRequest, downloadMode, isDebugPackage);
        }
    }

    private void processSinglePlugin(PluginConfig pluginConfig, boolean isAutoRequest, int downloadMode, boolean isDebugPackage) {
        try {
            if (!isAutoRequest) {
                // Explicit requests always allow mobile data. This mutates the config object,
                // which may be an entry of downloadList.
                pluginConfig.isWifiOnly = false;
            }
            Plugin plugin = Mira.getPlugin(pluginConfig.packageName);
            // 调试包中被禁用的插件不下载
            if (plugin != null && isDebugPackage && plugin.mDisabledInDebug) {
                InstalledVersionCache.getInstance().putVersion(
                        pluginConfig.packageName, pluginConfig.versionCode, 3);
                PreDownloadManager.getInstance().preDownloadPlugins();
                return;
            }
            if (isAlreadyInstalled(pluginConfig)) {
                return;
            }
            // Any exception is swallowed so one bad entry never stops processPlugins from handling
            // the rest of the batch.
            downloadPlugin(pluginConfig, isAutoRequest, downloadMode);
        } catch (Exception e) {
            // ignore
        }
    }

    private boolean isAlreadyInstalled(PluginConfig pluginConfig) {
        Plugin plugin = Mira.getPlugin(pluginConfig.packageName);
        boolean isInstalled = plugin != null && plugin.isVersionInstalled(pluginConfig.versionCode);
        // Besides reporting the result, this records the version with status 2, re-triggers
        // pre-download and logs the skipped download.
        if (isInstalled) {
            InstalledVersionCache.getInstance().putVersion(
                    pluginConfig.packageName, pluginConfig.versionCode, 2);
            PreDownloadManager.getInstance().preDownloadPlugins();
            MonitorLogger.log("interceptPluginDownload",
                    "packageName:" + pluginConfig.packageName + " downloadVersionCode:" + pluginConfig.versionCode);
            return true;
        }
        return false;
    }

    private void handleOffline(PluginConfig config, boolean isAutoRequest) {
        reportError(isAutoRequest, config.packageName, -2, config.packageName + " is offline in server.", null);
        // reportError only acts for explicit requests, but uninstalling happens for auto requests
        // too.
        Mira.unInstallPlugin(config.packageName);
    }

    private boolean handleRevert(PluginConfig config, boolean isAutoRequest) {
        int versionCode = Mira.getInstalledPluginVersion(config.packageName);
        // Uninstalls when the server version is lower than the installed one. For example,
        // installed 12 and server 10 uninstalls 12, then returns true so 10 is kept and
        // downloaded. A missing versioncode parses as 0: with installed 5, 0 < 5 uninstalls and
        // the false return drops the entry.
        if (config.versionCode < versionCode) {
            reportError(isAutoRequest, config.packageName, -2, config.packageName + " is revert in server.", null);
            Mira.unInstallPlugin(config.packageName);
        }
        return config.versionCode != 0;
    }

    private List<PluginConfig> parsePlugins(JSONArray pluginArray, boolean isAutoRequest) {
        List<PluginConfig> pluginConfigList = new ArrayList<>();
        JSONObject did;
        PluginConfig pluginConfig;
        for (int i = 0; i < pluginArray.length(); i++) {
            try {
                // A non-object element throws JSONException and is skipped like an unparsable
                // entry.
                did = pluginArray.getJSONObject(i);
                if (did == null) {
                    continue;
                }
                pluginConfig = PluginConfigParser.parseConfig(did);
            } catch (JSONException e) {
                continue;
            }
            if (pluginConfig.isOffline) {
                // Offline entries are uninstalled, flagged and never reach the download path.
                handleOffline(pluginConfig, isAutoRequest);
                Mira.markOfflineFlag(pluginConfig.packageName);
                continue;
            }
            // 在线：清除离线标记（如果之前标记过离线，说明已重新上线）
            if (Mira.hasOfflineFlag(pluginConfig.packageName)) {
                Mira.clearOfflineFlag(pluginConfig.packageName);
            }
            if (pluginConfig.isRevert && !handleRevert(pluginConfig, isAutoRequest)) {
                continue;
            }
            pluginConfigList.add(pluginConfig);
        }
        // Only auto requests replace the shared lists; an explicit request's parsed list is
        // returned directly.
        if (isAutoRequest) {
            return partitionConfigs(pluginConfigList);
        }
        return pluginConfigList;
    }

    private List<PluginConfig> partitionConfigs(List<PluginConfig> configs) {
        synchronized (PluginConfigManager.class) {
            // The lists are cleared and refilled from this batch. Entries with other types, such
            // as 2, land in neither list and are dropped from the result. For example, types [0,
            // 2, 3, 1] give downloadList [0, 1] and deferredList [3].
            deferredList.clear();
            downloadList.clear();
            for (PluginConfig config : configs) {
                if (config.downloadType == 3) {
                    deferredList.add(config);
                } else if (config.downloadType == 0
                        || config.downloadType == 1) {
                    downloadList.add(config);
                }
            }
            configLoaded = true;
            // Listeners are notified only after both lists are filled, still inside the lock.
            ConfigLoadNotifier.getInstance().notifyLoaded();
            return downloadList;
        }
    }

    private void downloadPlugin(PluginConfig pluginConfig, boolean isAutoRequest, int downloadMode) {
        // ── 类型 0：优先安装预下载文件 ──
        if (pluginConfig.downloadType == 0) {
            if (PreDownloadManager.getInstance().installIfPredownloaded(pluginConfig)) {
                return; // 预下载命中，跳过正常下载
            }
        }

        // ── 类型 2 且非自动请求时，尝试直接安装预下载文件，失败则降级为类型 0 ──
        if (pluginConfig.downloadType == 2
                && !isAutoRequest) {
            if (PreDownloadManager.getInstance().installIfPredownloaded(pluginConfig)) {
                return; // 预下载命中，跳过正常下载
            }
            // 未命中，降级为普通下载
            pluginConfig.downloadType = 0;
        }

        if (pluginConfig.downloadType == 0
                || pluginConfig.downloadType == 1) {
            Plugin plugin = Mira.getPlugin(pluginConfig.packageName);
            if (plugin != null) {
                // The server's host-version range is applied to the plugin before its download
                // starts.
                plugin.setHostCompatVersion(pluginConfig.versionCode,
                        pluginConfig.clientVersionMin, pluginConfig.clientVersionMax);
            }
            // Only types 0 and 1 reach the downloader, together with the request's downloadMode.
            PluginDownloader.getInstance().download2(pluginConfig.url, pluginConfig.packageName,
                    pluginConfig.versionCode, pluginConfig.md5, pluginConfig.isWifiOnly,
                    pluginConfig.backupUrlList, pluginConfig.downloadType, downloadMode);
        }
    }

    void reportError(boolean isAutoRequest, String packageName, int errorCode, String errorMsg, Exception e) {
        // Only explicit requests naming a package publish an error state. An existing state whose
        // status is not 1 is left untouched.
        if (!isAutoRequest && !TextUtils.isEmpty(packageName)) {
            PluginState pre = MorpheusContext.queryState(packageName);
            if (pre != null && pre.getStatus() != 1) {
                return;
            }
            PluginState state = new PluginState(packageName, -1, 6);
            state.setErrorCode(errorCode);
            Exception exception = e;
            if (e == null) {
                // When no exception was given, one is built from the message with the current
                // stack, so the published state always carries an exception.
                exception = new RuntimeException(errorMsg);
                exception.setStackTrace(Thread.currentThread().getStackTrace());
            }
            state.setException(exception);
            StateManager.getInstance().updateState(state);
        }
    }

    /**
     * Synchronized on the instance, not the class lock the lists use. For example, 1800 posts a
     * run every 30 minutes, while 299 is ignored.
     */
    synchronized void scheduleAutoRequest(long intervalSeconds) {
        if (intervalSeconds < 300) return; // 最小 5 分钟
        if (autoRequestTask != null) {
            // Cancelling first keeps at most one periodic chain pending.
            mainHandler.removeCallbacks(autoRequestTask);
        }
        autoRequestTask = new Runnable() {
            @Override
            public void run() {
                // Periodic runs fetch only while the app is in the background, and the runnable
                // reposts itself, so it repeats until a later call replaces it.
                if (!ForegroundTracker.getInstance().isForeground()) {
                    startAutoDownload();
                }
                mainHandler.postDelayed(this, intervalSeconds * 1000);
            }
        };
        mainHandler.postDelayed(autoRequestTask, intervalSeconds * 1000);
    }

    String getConfigUrl() {
        String reqCid = MorpheusContext.getConfig().getCid();
        // The cid, when present, is sent as a query parameter; without one the base address is
        // used.
        return TextUtils.isEmpty(reqCid) ? "https://plugin-config.example/api/plugin/config/v2/" :
                "https://plugin-config.example/api/plugin/config/v2/" + "?cid=" + reqCid;
    }

    public boolean hasNewVersion(String packageName) {
        try {
            Plugin plugin = Mira.getPlugin(packageName);
            // Sends a blocking request on the calling thread, but only for a known plugin whose
            // mLifeCycle is below 8. Unlike FetchTask, it never adds the cid.
            if (plugin != null && plugin.mLifeCycle < 8) {
                byte[] did = PluginConfigParser.buildPluginRequest(packageName);
                if (did == null) {
                    return false;
                }
                String response = MorpheusContext.getConfig().post(33554432,
                        "https://plugin-config.example/api/plugin/config/v2/", did, "application/json; charset=utf-8");
                JSONObject didObj = new JSONObject(response);
                JSONArray pluginArray = didObj.getJSONObject("data").optJSONArray("plugin");
                // A missing plugin array throws and is caught, giving false. Any non-offline first
                // entry counts as new, and its version is not compared.
                if (pluginArray.length() < 1) {
                    return false;
                }
                PluginConfig config = PluginConfigParser.parseConfig(pluginArray.getJSONObject(0));
                if (config.isOffline) {
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // FetchTask
    // ══════════════════════════════════════════════════════════════════════════

    class FetchTask extends AsyncTask<Void, Void, Void> {
        /**
         * Null or empty makes the task an auto request.
         */
        private String pluginName;
        private int    downloadMode;

        private FetchTask(int downloadMode) {
            this.pluginName = null;
            this.downloadMode = downloadMode;
        }

        private FetchTask(String specificPluginName, int downloadMode) {
            this.pluginName = specificPluginName;
            this.downloadMode = downloadMode;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return fetchConfig(params);
        }

        protected Void fetchConfig(Void... params) {
            // autoRequest 由 pluginName 是否为空来判断
            boolean isAutoRequest = TextUtils.isEmpty(pluginName);

            // Only auto requests are throttled. For example, with lastFetchTime at 0 ms, a call at
            // 180000 ms is skipped, since it is under 300000 ms.
            if (isAutoRequest
                    && System.currentTimeMillis() - lastFetchTime < 5 * 60 * 1000) {
                return null;
            }
            if (!NetworkUtils.isNetworkAvailable(application.getApplicationContext())) {
                // A missing network ends the task with no retry.
                reportError(isAutoRequest, pluginName, -6,
                        "There is no network when fetch plugin config.", null);
                return null;
            }
            // Makes at most two attempts. A null body (for example an explicit request for a
            // plugin Mira does not know) or an empty response moves on to the next attempt without
            // posting again.
            for (int i = 0; i < 2; i++) {
                try {
                    byte[] did = isAutoRequest ?
                            PluginConfigParser.buildAllPluginsRequest()
                            : PluginConfigParser.buildPluginRequest(pluginName);
                    if (did == null) continue;
                    String response = MorpheusContext.getConfig().post(33554432,
                            getConfigUrl(), did
                            , "application/json; charset=utf-8");
                    if (TextUtils.isEmpty(response)) {
                        reportError(isAutoRequest, pluginName, -100,
                                "Request plugin config failed, maybe did is null.", null);
                        continue;
                    }
                    JSONObject didObj = new JSONObject(response);
                    MonitorLogger.log("pluginSettingRequest",
                            "request: " + StringCodec.encode(did),
                            "response: " + didObj);

                    // ── 读取服务端控制参数，驱动本地调度 ──
                    JSONObject config = didObj.getJSONObject("data").optJSONObject("config");
                    if (config != null) {
                        applyConfig(config, isAutoRequest);
                    }

                    JSONArray pluginArray = didObj.getJSONObject("data").optJSONArray("plugin");
                    // Without a plugin array the loop still breaks with no retry, and the throttle
                    // timestamp is not updated.
                    if (pluginArray != null) {
                        if (isAutoRequest) {
                            // Set before processing, so a failure while processing still counts as
                            // a fetch for throttling.
                            lastFetchTime = System.currentTimeMillis();
                        }
                        processPluginArray(pluginArray, isAutoRequest, pluginName, downloadMode);
                    }
                    break;
                } catch (Exception e) {
                    // Any exception from building, posting, parsing or processing is reported with
                    // an empty message, then the next attempt runs.
                    reportError(isAutoRequest, pluginName, -100, "", e);
                    AppLogger.error("Morpheus", "Request plugin config failed!!!", e);
                }
            }
            return null;
        }
    }
}
