/*
 * Runs the app's launch-time setup as a singleton whose public steps are called in turn: Jato
 * tuning, the thread priority and AsyncTask's pool, Fresco, the TTNet network stack, AppLog, the
 * download library, the APM monitor SDK and the Stetho tools. The network stack gets two hook
 * objects held here. apiProcessHook adds AppLog's common query params and decides whether a
 * request waits for the device id. monitorProcessHook turns each finished request into a
 * MonitorLogger record. TTNet setup may run on a worker thread and ends by setting a flag under
 * initLock that waitForInit blocks on, while activity hooks are wired at once or deferred
 * depending on whether privacy is confirmed.
 */
package com.alvabex.android.common.businesslib.common.app;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.bytedance.apm.Apm;
import com.bytedance.apm.config.ApmStartConfig;
import com.bytedance.article.common.monitor.stack.ExceptionMonitor;
import com.bytedance.common.jato.Jato;
import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.concurrent.TTExecutors;
import com.bytedance.common.utility.concurrent.ThreadPlus;
import com.bytedance.frameworks.baselib.network.dispatcher.RequestQueue;
import com.bytedance.frameworks.baselib.network.dispatcher.ThreadPoolConfig;
import com.bytedance.frameworks.baselib.network.http.NetworkParams;
import com.bytedance.frameworks.baselib.network.http.ok3.impl.OkHttp3Builder;
import com.bytedance.monitor.collector.LooperMonitor;
import com.bytedance.ttnet.TTNetInit;
import com.bytedance.ttnet.config.AppConfig;
import com.bytedance.ttnet.http.HttpRequestInfo;
import com.bytedance.ttnet.http.RequestContext;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.memory.MemoryTrimmableRegistry;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.debug.StethoInitializer;
import com.alvabex.android.common.businesslib.common.launch.LaunchOptimizeSwitch;
import com.alvabex.android.common.businesslib.common.misc.HttpUtils;
import com.alvabex.android.common.businesslib.common.monitor.HeaderUtils;
import com.alvabex.android.common.businesslib.common.monitor.MonitorLogger;
import com.alvabex.android.common.businesslib.common.monitor.MonitorSwitch;
import com.alvabex.android.common.businesslib.common.network.NetHostUtils;
import com.alvabex.android.common.businesslib.common.network.NetMonitorUtils;
import com.alvabex.android.common.businesslib.common.network.NetworkUtilsCompat2;
import com.alvabex.android.common.businesslib.common.network.TTNetDependImpl;
import com.alvabex.android.common.businesslib.legacy.download.DownloadEventReporter;
import com.alvabex.android.common.businesslib.legacy.image.ImageCacheRegistrar;
import com.alvabex.android.common.businesslib.legacy.webview.JsonUtils2;
import com.alvabex.android.common.commonbase.ActivityTracker;
import com.alvabex.android.common.commonbase.hooks.ActivityHooks;
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;
import com.alvabex.android.common.PrivacyDialogUtils;
import com.alvabex.android.foundation.download.download.DownloadListener;
import com.alvabex.android.foundation.download.download.DownloadService;
import com.alvabex.android.foundation.download.download.MiscConfigStore;
import com.alvabex.android.foundation.image.FrescoUtilsImpl;
import com.alvabex.android.foundation.image.options.ImageCacheOptions;
import com.alvabex.storage.file.EnvironmentUtils;
import com.monitor.cloudmessage.CloudMessageWidget;
import com.pluto.Pluto;
import com.ss.android.common.AppContext;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.applog.EventVerify;
import com.ss.android.common.applog.NetUtil;
import com.ss.android.deviceregister.base.b;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public class AppBootstrap {
    public static boolean jatoEnabled;
    /**
     * Cached device id from registration storage. It is volatile so that the double-checked read
     * in loadDeviceId sees a value another thread wrote under the lock. Null means not loaded yet;
     * an empty string means the id was loaded but absent, and it is kept as is.
     */
    static volatile String deviceId = null;
    /**
     * Monitor for initDone: markInitDone sets the flag and wakes waiters while holding it, and
     * waitForInit waits on it.
     */
    private static final Object initLock = new Object();
    private static boolean initDone = false;
    /**
     * Eager singleton; the constructor is private, so getInstance is the only way to reach it.
     */
    private static AppBootstrap instance = new AppBootstrap();
    /**
     * When this is false, confirmPushIfNeeded marks push as confirmed.
     */
    public static boolean shouldTryInit = true;
    /**
     * Read on every call of the download listener's isDownloadCheckEnabled, so a later change
     * affects later answers.
     */
    public static boolean downloadCheckDisabled = false;
    // Request paths whose successful calls are not reported when path filtering is on
    static HashSet<String> ignoredMonitorPaths = new HashSet<>(16);
    private AppContext appContext;
    /**
     * Set by skipTtnetPreload; preloadOnCreate starts the network stack only when this is true.
     */
    private boolean ttnetPreloadSkipped;
    /**
     * Deferred start that runs once the privacy dialog is confirmed (see onAppCreate). It
     * initializes BaseAppData against whatever activity is on top at that moment, installs the
     * activity and result listeners, then reports that same top activity as hidden to BaseAppData.
     */
    private Function0<Unit> bridge = new Function0<Unit>() {
        public Unit runInit() {
            long startTime = System.currentTimeMillis();
            BaseAppData.inst().onContextCreated(ActivityTracker.getTopActivity());
            if (Logger.debug()) {
                Logger.d("Non-MessageProcess", "BaseAppData.inst().tryInit cost =" + (System.currentTimeMillis() - startTime));
            }
            ActivityHooks.setActivityListener(BaseAppData.inst());
            ActivityHooks.setResultListener(BaseAppData.inst());
            BaseAppData.inst().onActivityHidden(ActivityTracker.getTopActivity());
            return null;
        }

        @Override
        public Unit invoke() {
            return runInit();
        }
    };
    /**
     * Hook handed to TTNet in doInitTTNet. It decorates outgoing URLs and params and decides
     * whether initialization waits for the device. Its own error and success callbacks are empty,
     * so nothing is done per request here.
     */
    final NetworkParams.ApiProcessHook<HttpRequestInfo> apiProcessHook = new NetworkParams.ApiProcessHook<HttpRequestInfo>() {
        public void onApiError(String url, Throwable th, long time, HttpRequestInfo httpRequestInfo) {
        }

        public void onApiOk(String url, long time, HttpRequestInfo httpRequestInfo) {
        }

        // Returns null for every level, so this hook supplies no extra params.
        @Override
        public Map<String, String> getCommonParamsByLevel(int level) {
            return null;
        }

        @Override
        public void handleApiError(String url, Throwable th, long time, HttpRequestInfo httpRequestInfo) {
            onApiError(url, th, time, httpRequestInfo);
        }

        @Override
        public void handleApiOk(String url, long time, HttpRequestInfo httpRequestInfo) {
            onApiOk(url, time, httpRequestInfo);
        }

        // Prefers the id AppLog got from the server; only a null or empty one falls back to the
        // stored id.
        private String getDeviceId() {
            String serverDeviceId = AppLog.getServerDeviceId();
            return !TextUtils.isEmpty(serverDeviceId) ? serverDeviceId : loadDeviceId();
        }

        // Falls back to the device id stored by device registration, cached after the first read
        private String loadDeviceId() {
            // The unsynchronized first read skips the lock once the id is cached. The second read
            // inside the lock stops two threads from both reading SharedPreferences.
            String id = AppBootstrap.deviceId;
            if (id == null) {
                synchronized (AppBootstrap.this.apiProcessHook) {
                    id = AppBootstrap.deviceId;
                    if (id == null) {
                        // A missing key yields an empty string, which is cached as well. Once
                        // cached, the id is not read from storage again.
                        id = Pluto.getSharedPreferences(BaseApplication.getInst(), b.a(), Context.MODE_PRIVATE).getString("device_id", "");
                        AppBootstrap.deviceId = id;
                    }
                }
            }
            return id;
        }

        // Returns the URL unchanged; no verification params are added here.
        @Override
        public String addRequestVertifyParams(String url, boolean appendHttpsParams, Object... extra) {
            return url;
        }

        @Override
        public String addCommonParams(String url, boolean addSsParams) {
            // AppLog appends the common query params, version_code among them.
            String urlWithParams = AppLog.addCommonParams(url, addSsParams);
            // Version checks report the original version code instead of the update version code
            if (url != null && url.contains("/check_version/v6/")) {
                Application application = MainThreadHandler.getApplication();
                if (application instanceof BaseApplication) {
                    BaseApplication baseApplication = (BaseApplication) application;
                    // Plain text replace of every occurrence. With an update code of 760 and an
                    // origin code of 750, version_code=760 becomes version_code=750. A URL without
                    // that pair is left as it is.
                    urlWithParams = urlWithParams.replace("version_code=" + baseApplication.getUpdateVersionCode(), "version_code=" + baseApplication.getOriginUpdateVersionCode());
                }
            }
            return urlWithParams;
        }

        @Override
        public void putCommonParams(Map<String, String> params, boolean appendHttpsParams) {
            NetUtil.putCommonParams(params, appendHttpsParams);
        }

        // With appLogWaitDidEnable on, this waits only while no device id is known from the server
        // or from storage. With it off, it always waits.
        @Override
        public void onTryInit() {
            if (AppSettings.getInstance().appLogWaitDidEnable.enable()) {
                if (TextUtils.isEmpty(getDeviceId())) {
                    AppLog.tryWaitDeviceInit();
                    return;
                }
                return;
            }
            AppLog.tryWaitDeviceInit();
        }
    };
    /**
     * Hook handed to TTNet that turns each finished request into a MonitorLogger record. The
     * record carries the remote IP, timing fields and, for failures, exception details.
     */
    private final NetworkParams.MonitorProcessHook<HttpRequestInfo> monitorProcessHook = new NetworkParams.MonitorProcessHook<HttpRequestInfo>() {
        @Override
        public void monitorApiError(long duration, long sendTime, String url, String traceCode, HttpRequestInfo httpRequestInfo, Throwable th) {
            reportApiError(duration, sendTime, url, traceCode, httpRequestInfo, th);
        }

        @Override
        public void monitorApiOk(long duration, long sendTime, String url, String traceCode, HttpRequestInfo httpRequestInfo) {
            reportApiOk(duration, sendTime, url, traceCode, httpRequestInfo);
        }

        public void reportApiError(long duration, long sendTime, String url, String traceCode, HttpRequestInfo httpRequestInfo, Throwable th) {
            String[] ips = new String[1];
            // The helper may fill ips[0]. When it leaves the slot empty, the request's remote
            // IP is used instead, further down.
            int errorCode = NetMonitorUtils.getErrorCode(th, ips);
            // Extra fields sent with the record: ex_name, optionally ex_message, index and
            // httpIndex, plus the timing fields added by NetMonitorUtils.
            JSONObject extra = new JSONObject();
            if (th != null && !StringUtils.isEmpty(th.getClass().getName())) {
                JsonUtils2.putFields(extra, new String[]{"ex_name", th.getClass().getName()});
                // The trace text is added only when the computed error code is 1 and the
                // ex_message_open switch is on. Any other code records just the exception class
                // name.
                if (errorCode == 1 && MonitorLogger.isEnabled("ex_message_open")) {
                    // Stack trace of the error and up to two levels of causes
                    String stackTrace = null;
                    PrintWriter printWriter = null;
                    try {
                        StringWriter stringWriter = new StringWriter();
                        printWriter = new PrintWriter(stringWriter);
                        th.printStackTrace(printWriter);
                        Throwable cause = th.getCause();
                        if (cause != null) {
                            cause.printStackTrace(printWriter);
                            Throwable innerCause = cause.getCause();
                            if (innerCause != null) {
                                innerCause.printStackTrace(printWriter);
                            }
                        }
                        stackTrace = stringWriter.toString();
                    } catch (Throwable unused) {
                    } finally {
                        if (printWriter != null) {
                            printWriter.close();
                        }
                    }
                    // If printing the trace throws, stackTrace stays null and ex_message is
                    // skipped; the writer is still closed in finally.
                    if (!StringUtils.isEmpty(stackTrace)) {
                        JsonUtils2.putFields(extra, new String[]{"ex_message", stackTrace});
                    }
                }
            }
            if (StringUtils.isEmpty(ips[0]) && httpRequestInfo != null) {
                ips[0] = httpRequestInfo.remoteIp;
                if (httpRequestInfo.reqContext != null) {
                    // Counters from the request context are added only when positive. A
                    // cdn_request_num of 2 adds index "2", and a value of zero adds nothing;
                    // https_to_http works the same way for httpIndex.
                    if (((RequestContext) httpRequestInfo.reqContext).cdn_request_num > 0) {
                        JsonUtils2.putFields(extra, new String[]{"index", String.valueOf(((RequestContext) httpRequestInfo.reqContext).cdn_request_num)});
                    }
                    if (((RequestContext) httpRequestInfo.reqContext).https_to_http > 0) {
                        JsonUtils2.putFields(extra, new String[]{"httpIndex", String.valueOf(((RequestContext) httpRequestInfo.reqContext).https_to_http)});
                    }
                }
            }
            NetMonitorUtils.putRequestTiming(httpRequestInfo, extra);
            // Debug log for failed https calls, meaning codes below 200 or from 400 up. The catch
            // keeps an exception from a null th or url here from escaping the hook.
            try {
                if (url.startsWith("https") && (errorCode >= 400 || errorCode < 200) && Logger.debug()) {
                    Logger.d("AppConfig", "status = " + errorCode + " tr = " + th.getMessage());
                }
            } catch (Throwable unused) {
            }
            // File downloads are reported only under their own switches, downloadFileError and
            // downloadFileSuccess. Every other request passes the same record to both logError and
            // logSuccess.
            if (httpRequestInfo != null && httpRequestInfo.downloadFile) {
                if (MonitorLogger.isEnabled("downloadFileError")) {
                    MonitorLogger.logError(duration, sendTime, url, ips[0], traceCode, errorCode, extra);
                }
                if (MonitorLogger.isEnabled("downloadFileSuccess")) {
                    MonitorLogger.logSuccess(duration, sendTime, url, ips[0], traceCode, errorCode, extra);
                }
            } else {
                MonitorLogger.logError(duration, sendTime, url, ips[0], traceCode, errorCode, extra);
                MonitorLogger.logSuccess(duration, sendTime, url, ips[0], traceCode, errorCode, extra);
            }
        }

        public void reportApiOk(long duration, long sendTime, String url, String traceCode, HttpRequestInfo httpRequestInfo) {
            // Path filtering applies only while liveBlockApiMonitor is on. In that case a call to
            // a path in ignoredMonitorPaths, such as /service/2/app_log, is dropped. With the
            // switch off, every successful call is reported. The match is on the exact path, so a
            // query string does not affect it.
            if (!AppSettings.getInstance().liveBlockApiMonitor.enable() || !AppBootstrap.ignoredMonitorPaths.contains(Uri.parse(url).getPath())) {
                // The array starts empty, so the IP comes from the request info whenever that is
                // present.
                String[] ips = new String[1];
                if (StringUtils.isEmpty(ips[0]) && httpRequestInfo != null) {
                    ips[0] = httpRequestInfo.remoteIp;
                }
                JSONObject extra = new JSONObject();
                NetMonitorUtils.putRequestTiming(httpRequestInfo, extra);
                // Successful calls are recorded with the fixed status 200.
                MonitorLogger.logSuccess(duration, sendTime, url, ips[0], traceCode, 200, extra);
            }
        }
    };

    public static AppBootstrap getInstance() {
        return instance;
    }

    private AppBootstrap() {
    }

    public void setAppContext(AppContext appContext) {
        this.appContext = appContext;
    }

    // The launch steps below are called in this order: init(true), initFrescoAsync and, when the
    // network start moves into Application.onCreate, skipTtnetPreload/preloadOnCreate from
    // TvApplicationDelegate; then CommonLaunchService's steps from init(AppContext) on.

    /**
     * Early main-process step in Application.onCreate: Jato's launch mode (mode 2 runs on this
     * call with early true), then the calling thread's priority and AsyncTask's pool.
     */
    public void init(boolean early) {
        initJato(early);
        raiseThreadPriority();
        replaceAsyncTaskExecutor();
    }

    /**
     * Whether Fresco's setup leaves this thread depends on the asyncInitFresco switch read in
     * initFresco.
     */
    public void initFrescoAsync() {
        initFresco();
    }

    /**
     * TTNet was not started early by AppInitProvider (preloadTtnetEnable off), so preloadOnCreate
     * starts it.
     */
    public void skipTtnetPreload() {
        ttnetPreloadSkipped = true;
    }

    /**
     * What CommonLaunchService skips when the network start moves into Application.onCreate: TTNet
     * (unless AppInitProvider started it) and AppLog.
     */
    public void preloadOnCreate() {
        if (ttnetPreloadSkipped) {
            initNetwork();
        }
        initAppLog();
    }

    public void init(AppContext appContext) {
        setAppContext(appContext);
    }

    public void initNetwork() {
        setupTTNet();
    }

    // Every process: the download library's settings and event reporting.
    public void initBaseServices() {
        setupDownloader();
    }

    // Main and message processes.
    public void initProcessCommon() {
        confirmPushIfNeeded();
    }

    // The activity hooks go in before the main process shows its first activity.
    public void prepareMainProcess() {
        onAppCreate();
    }

    /**
     * Schedules BaseMonitor's start rather than running it now.
     */
    public void initMainServices() {
        scheduleStart();
    }

    /**
     * No component of this app needs a start of its own between the main services and AppLog.
     */
    public void initMainComponents() {
    }

    /**
     * The monitor SDK needs AppLog: its start waits for a server device id, and its common params
     * come from AppLog.
     */
    public void initPostAppLog() {
        setupMonitor();
    }

    /**
     * After the business modules: no step of this app waits for them here.
     */
    public void initPostModules() {
    }

    /**
     * Jato's launch mode 1 runs on this call with early false.
     */
    public void initDeferred(boolean early) {
        initJato(early);
    }

    public void initDevTools() {
        initStetho();
    }

    /**
     * Posts BaseMonitor.start to the main thread 800 ms later. If getting the handler or posting
     * throws, the start is dropped without notice.
     */
    protected synchronized void scheduleStart() {
        try {
            MainThreadHandler.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BaseMonitor.start();
                }
            }, 800L);
        } catch (Throwable unused) {
        }
    }

    /**
     * With privacy already confirmed, BaseAppData is initialized for each context the activity
     * hooks report. Otherwise the user agent is applied now, and the bridge's one-time init waits
     * for confirmation.
     */
    public void onAppCreate() {
        if (PrivacyDialogUtils.isPrivacyConfirmed()) {
            ActivityHooks.setContextListener(new ActivityHooks.ContextAttachListener() {
                @Override
                public void onContextAttached(Context context) {
                    long startTime = System.currentTimeMillis();
                    BaseAppData.inst().onContextCreated(context);
                    if (Logger.debug()) {
                        Logger.d("Non-MessageProcess", "BaseAppData.inst().tryInit cost =" + (System.currentTimeMillis() - startTime));
                    }
                }
            });
            ActivityHooks.setActivityListener(BaseAppData.inst());
            ActivityHooks.setResultListener(BaseAppData.inst());
        } else {
            applyUserAgent();
            PrivacyDialogUtils.runWhenPrivacyConfirmed(this.bridge);
        }
    }

    /**
     * A non-zero unifyApiUseragent makes the system http.agent property the default user agent for
     * requests; zero sets the default to null.
     */
    private void applyUserAgent() {
        if (AppSettings.getInstance().unifyApiUseragent.get().intValue() != 0) {
            NetworkParams.setDefaultUserAgent(getDefaultUserAgent());
        } else {
            NetworkParams.setDefaultUserAgent(null);
        }
    }

    private String getDefaultUserAgent() {
        return System.getProperty("http.agent");
    }

    public void initAppLog() {
        // Development builds also turn on event verification against a fixed endpoint.
        if (com.alvabex.android.common.businesslib.common.misc.DevConfig.isDevBuild()) {
            EventVerify.inst().setEventVerifyUrl("https://log.example");
            EventVerify.inst().setEnable(true, BaseApplication.getInst());
        }
        // Marks AppLog as not a request sender, routes session and config-update callbacks to
        // BaseAppData, and reports true for all three encryption switches before the log session
        // starts.
        AppLog.setIsNotRequestSender(true);
        AppLog.setSessionHook(BaseAppData.inst());
        AppLog.setConfigUpdateListener(BaseAppData.inst());
        AppLog.setLogEncryptConfig(new AppLog.ILogEncryptConfig() {
            @Override
            public boolean getRecoverySwitch() {
                return true;
            }

            @Override
            public boolean getEventV3Switch() {
                return true;
            }

            @Override
            public boolean getEncryptSwitch() {
                return true;
            }
        });
        BaseAppData.initLogSession(BaseApplication.getInst());
    }

    // Mode 1 runs only when early is false, mode 2 only when early is true
    public void initJato(boolean early) {
        // Example: a setting of 1 with the launch switch off runs only from initDeferred(false). A
        // setting of 2, or the launch switch on, runs only from init(true).
        Integer launchMode = AppSettings.getInstance().jatoLaunchOptEnable.get();
        if (LaunchOptimizeSwitch.isEnabled()) {
            launchMode = 2;
        }
        // Only modes 1 and 2 do anything; null, 0, negatives and 3 or more skip Jato. The launch
        // switch forces mode 2, so a forced launch runs only on the call with early true.
        int mode = launchMode != null ? launchMode.intValue() : 0;
        if (mode > 0 && mode < 3) {
            if (early && mode == 1) {
                return;
            }
            if (!early && mode == 2) {
                return;
            }
            com.bytedance.common.jato.b_2.a_2.a = AppSettings.getInstance().jatoDvmGcblockerEnable.enable() || LaunchOptimizeSwitch.isEnabled();
            com.bytedance.common.jato.b_2.a_2.b = false;
            // Jato is initialized with the app and the shared IO pool before any of the optional
            // features below are turned on.
            Jato.init(BaseApplication.getInst(), false, null, TTExecutors.getIOThreadPool());
            final Integer gcBlockDuration = AppSettings.getInstance().jatoGcblockerDuration.get();
            if (LaunchOptimizeSwitch.isEnabled() || AppSettings.getInstance().jatoNonVerifyEnable.enable()) {
                Jato.disableClassVerify();
            }
            // GC blocking needs the switch (or the launch switch) and a positive duration. The
            // main-thread post lifts the block that many milliseconds later, so 3000 unblocks
            // after three seconds. A null or zero duration skips blocking.
            if ((AppSettings.getInstance().jatoDvmGcblockerEnable.enable() || LaunchOptimizeSwitch.isEnabled()) && gcBlockDuration != null && gcBlockDuration.intValue() > 0) {
                Jato.startBlockGc("XSG_Launch");
                MainThreadHandler.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Jato.stopBlockGc("XSG_Launch");
                    }
                }, gcBlockDuration.intValue());
            }
            if (AppSettings.getInstance().jatoVmShrinkEnable.enable()) {
                Jato.shrinkVM();
            }
        }
    }

    public void initFresco() {
        ImageCacheOptions imageCacheOptions;
        // On the async path, the memory registry, disk cache config and cache options are built on
        // this thread and injected first. Only the library init moves to a worker.
        if (AppSettings.getInstance().asyncInitFresco.enable()) {
            final MemoryTrimmableRegistry frescoMemoryRegistry = AppSettings.getInstance().frescoTrimMemoryEnabled.enable() ? new FrescoMemoryRegistry(BaseApplication.getInst()) : null;
            // The external cache directory is used only when imageDiskCacheSd is on and external
            // storage reports "mounted"; otherwise null is passed.
            final DiskCacheConfig frescoDiskCacheVersion2Config = (!AppSettings.getInstance().imageDiskCacheSd.enable() || !"mounted".equals(Environment.getExternalStorageState())) ? null : DiskCacheConfig.newBuilder(MainThreadHandler.getApplication()).setBaseDirectoryPath(MainThreadHandler.getApplication().getApplicationContext().getExternalCacheDir()).build();
            if (AppSettings.getInstance().imageCacheKeyEnable.enable()) {
                imageCacheOptions = ImageCacheOptions.getDefault();
            } else {
                imageCacheOptions = null;
            }
            FrescoUtilsImpl.injectConfig(frescoMemoryRegistry, frescoDiskCacheVersion2Config, imageCacheOptions);
            ThreadPlus.submitRunnable(new Runnable() {
                @Override
                public void run() {
                    Logger.d("PluginInitPreload", "doInitImage");
                    AppBootstrap.this.initImage(frescoMemoryRegistry, frescoDiskCacheVersion2Config);
                }
            });
            return;
        }
        // Synchronous path: initImage builds its own registry and disk config from the same
        // settings.
        initImage(null, null);
    }

    /**
     * Either argument may be null, and a null one is rebuilt from the trim-memory and SD-cache
     * settings. The async and direct paths therefore end with the same inputs for the same
     * settings. A failure to register the image cache is ignored, so the library still
     * initializes.
     */
    void initImage(MemoryTrimmableRegistry memoryTrimmableRegistry, DiskCacheConfig diskCacheConfig) {
        ImageCacheOptions imageCacheOptions;
        FrescoUtilsImpl.sEnableFrescoCacheOpt = AppSettings.getInstance().frescoConfigOpt.enable();
        try {
            ImageCacheRegistrar.register();
        } catch (Throwable unused) {
        }
        NetMonitorUtils.registerMonitor();
        if (memoryTrimmableRegistry == null) {
            memoryTrimmableRegistry = AppSettings.getInstance().frescoTrimMemoryEnabled.enable() ? new FrescoMemoryRegistry(BaseApplication.getInst()) : null;
        }
        if (diskCacheConfig == null) {
            diskCacheConfig = (!AppSettings.getInstance().imageDiskCacheSd.enable() || !"mounted".equals(Environment.getExternalStorageState())) ? null : DiskCacheConfig.newBuilder(MainThreadHandler.getApplication()).setBaseDirectoryPath(MainThreadHandler.getApplication().getApplicationContext().getExternalCacheDir()).build();
        }
        if (AppSettings.getInstance().imageCacheKeyEnable.enable()) {
            imageCacheOptions = ImageCacheOptions.getDefault();
        } else {
            imageCacheOptions = null;
        }
        FrescoUtilsImpl.initFrescoLib(MainThreadHandler.getApplication(), memoryTrimmableRegistry, diskCacheConfig, imageCacheOptions);
    }

    /**
     * unlockLooperMonitor runs first, so its flag is set before Apm.init. The config carries the
     * apmConfigLevel and apmConfigSwitch settings.
     */
    private static void initApm() {
        unlockLooperMonitor();
        com.bytedance.apm.config.b.a_2 initConfigBuilder = com.bytedance.apm.config.b.s();
        initConfigBuilder.c(true);
        initConfigBuilder.a(com.bytedance.apm.config.a_2.f().a(false).b(true).a(AppSettings.getInstance().apmConfigLevel.get().intValue()).c(AppSettings.getInstance().apmConfigSwitch.enable()).a());
        Apm.getInstance().init(BaseApplication.getInst(), initConfigBuilder.a());
    }

    // Marks LooperMonitor as already initialized so that it does not start
    private static void unlockLooperMonitor() {
        if (AppSettings.getInstance().forbidLooperMonitorV2.enable()) {
            try {
                // Reflection on the private static sInited field. If the field is missing or
                // cannot be set, the failure goes to ExceptionMonitor and LooperMonitor is left as
                // it is.
                Field declaredField = LooperMonitor.class.getDeclaredField("sInited");
                declaredField.setAccessible(true);
                declaredField.setBoolean(LooperMonitor.class, true);
            } catch (Throwable th) {
                ExceptionMonitor.ensureNotReachHere(th, "屏蔽LooperMonitor失败");
            }
        }
    }

    /**
     * Starts the APM SDK with the app's header params; if these cannot be built, the method
     * returns and the SDK does not start. Both report addresses are built from the current API
     * host.
     */
    static void startMonitorSdk() {
        JSONObject headerParams = null;
        try {
            headerParams = HeaderUtils.buildCommonParams(BaseApplication.getInst().getApplicationContext());
        } catch (Exception unused) {
        }
        if (headerParams == null) {
            return;
        }
        if (headerParams.length() > 0 && Logger.debug()) {
            Logger.d("headerInfo", "mHeader = " + headerParams.toString());
        }
        ApmStartConfig.Builder builder = ApmStartConfig.builder();
        builder.params(headerParams);
        builder.forceUpdateSlardarSetting(true);
        builder.useDefaultTTNetImpl(true);
        ArrayList reportUrls = new ArrayList();
        reportUrls.add("https://" + NetHostUtils.getApiHost() + "/monitor/collect/");
        builder.defaultReportUrls(reportUrls);
        com.monitor.cloudmessage.h.c.a_2.a = "https://" + NetHostUtils.getApiHost() + "/monitor/collect/c/cloudcontrol/file";
        builder.widget(new CloudMessageWidget());
        // Dynamic params are produced on each request for them: the header map is rebuilt every
        // call and is null on failure, and the session tag comes from BaseAppData.
        builder.dynamicParams(new com.bytedance.apm.core.b() {
            @Override
            public Map<String, String> a() {
                try {
                    Map<String, String> commonHeaderMap = HeaderUtils.getCommonHeaderMap(BaseApplication.getInst().getApplicationContext());
                    if (Logger.debug()) {
                        Logger.d("headerInfo", "commonParams = " + commonHeaderMap);
                    }
                    return commonHeaderMap;
                } catch (Exception unused) {
                    return null;
                }
            }

            @Override
            public String b() {
                return BaseAppData.inst().getSessionTag();
            }

            @Override
            public long c() {
                return 0L;
            }
        });
        builder.forceUpdateSlardarSetting(true);
        // With launchLogicBlockCheckOpt on, no block settings are passed and only a log line
        // records it. Otherwise block detection is limited to sampled sessions with a 2500 ms
        // threshold.
        if (AppSettings.getInstance().launchLogicBlockCheckOpt.enable()) {
            Logger.d("InitService", "禁止卡顿检测");
        } else {
            builder.blockDetectOnlySampled(true);
            builder.blockThresholdMs(2500L);
        }
        Apm.getInstance().start(builder.build());
        com.bytedance.network.interceptor.b.a().b();
    }

    /**
     * Exceptions from BaseAppData are swallowed so the launch continues.
     */
    public void confirmPushIfNeeded() {
        try {
            if (!shouldTryInit) {
                BaseAppData.setConfirmPush(MainThreadHandler.getApplication(), true);
            }
        } catch (Exception unused) {
        }
    }

    /**
     * The monitor SDK starts only from the switch callback, and only when AppLog already has a
     * server device id. An enable that arrives before the id starts nothing from this callback.
     */
    protected void setupMonitor() {
        MonitorSwitch.getInstance();
        initApm();
        MonitorLogger.monitorSwitch.setCallback(new MonitorSwitch.Callback() {
            @Override
            public void onMonitorEnabled() {
                if (!StringUtils.isEmpty(AppLog.getServerDeviceId())) {
                    // Runs on its own thread named "monitor init", so building the header params
                    // stays off the caller's thread.
                    new ThreadPlus(new Runnable() {
                        @Override
                        public void run() {
                            AppBootstrap.startMonitorSdk();
                        }
                    }, "monitor init", true).start();
                }
            }
        });
    }

    /**
     * Registers one listener and one event reporter with the download library. The listener reads
     * settings and flags each time the library asks instead of caching them here.
     */
    public void setupDownloader() {
        MiscConfigStore.setMiscConfigName("misc_config");
        DownloadService.addListener(new DownloadListener() {
            @Override
            public boolean isInsideDownloadEnabled() {
                return AppSettings.getInstance().allowInsideDownloadManager.enable();
            }

            @Override
            public boolean isDownloadCheckEnabled() {
                return !AppBootstrap.downloadCheckDisabled;
            }

            @Override
            public boolean isEnabledFor(Context context) {
                return true;
            }

            @Override
            public String getSdCardPath() {
                return EnvironmentUtils.getSDCardPath();
            }

            @Override
            public boolean isNetworkAvailable(Context context) {
                return NetworkUtilsCompat2.isNetworkAvailable();
            }

            @Override
            public boolean isExternalStorageWritable() {
                return EnvironmentUtils.isExternalStorageWritable();
            }

            @Override
            public boolean hasSimilarTextColor(Context context) {
                return HttpUtils.hasSimilarTextColor(context);
            }

            @Override
            public Class<?> getServiceClass() {
                return null;
            }

            // Forwards to whichever context listener ActivityHooks holds at that moment, which
            // onAppCreate installs only when privacy is already confirmed. With no listener set,
            // or with a null context, nothing happens.
            @Override
            public void onContextAttached(Context context) {
                ActivityHooks.ContextAttachListener contextListener = ActivityHooks.getContextListener();
                if (contextListener != null && context != null) {
                    contextListener.onContextAttached(context);
                }
            }
        });
        DownloadService.addEventReporter(new DownloadEventReporter(MainThreadHandler.getApplication()));
    }

    /**
     * On both paths, markInitDone follows doInitTTNet on the same thread, so waitForInit returns
     * only after the stack is set up.
     */
    public void setupTTNet() {
        if (AppSettings.getInstance().asyncInitTtNet.enable()) {
            ThreadPlus.submitRunnable(new Runnable() {
                @Override
                public void run() {
                    Logger.d("PluginInitPreload", "tryInitTTNet");
                    AppBootstrap.this.doInitTTNet();
                    AppBootstrap.this.markInitDone();
                }
            });
            return;
        }
        doInitTTNet();
        markInitDone();
    }

    /**
     * notifyAll wakes every thread blocked in waitForInit, not just one.
     */
    void markInitDone() {
        synchronized (initLock) {
            initDone = true;
            initLock.notifyAll();
        }
    }

    // Blocks until the network stack has been initialized
    public static void waitForInit() {
        // Fast path that skips the lock once init is done.
        if (initDone) {
            return;
        }
        boolean interrupted = false;
        synchronized (initLock) {
            // The loop re-checks the flag after each wake, which covers spurious wakeups.
            while (!initDone) {
                try {
                    initLock.wait();
                } catch (InterruptedException e) {
                    // An interrupt does not end the wait. It is remembered, and the thread's
                    // interrupt status is restored once init completes.
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    void doInitTTNet() {
        // The dependency is installed before tryInitTTNet, and its interceptors are enabled only
        // after the init returns. A failure to install the dependency is ignored.
        OkHttp3Builder.disableFramedTransport(3);
        try {
            TTNetInit.setTTNetDepend(TTNetDependImpl.getInstance());
        } catch (Throwable unused) {
        }
        TTNetInit.tryInitTTNet(BaseApplication.getInst(), BaseApplication.getInst(), this.apiProcessHook, this.monitorProcessHook, null, true);
        TTNetDependImpl.getInstance().enableInterceptors();
        if (AppSettings.getInstance().ttnetThreadsOpt.enable()) {
            // Pool sizes scale from the setting. With 2, API threads run from 4 to 8 and download
            // threads from 2 to 4. The alive times are 30 for API and 10 for immediate and
            // download.
            int baseSize = AppSettings.getInstance().ttnetThreadsOpt.get().intValue();
            RequestQueue.setThreadPoolConfig(ThreadPoolConfig.newBuilder().setApiThreadSize(baseSize * 2, baseSize * 4).setDownloadThreadSize(baseSize, baseSize * 2).setApiAliveTime(30L).setImmediateAliveTime(10L).setDownloadAliveTime(10L).setDynamicAdjust(true).build());
        }
        // AppConfig's instance is created last, after TTNet and its pool are set up.
        AppConfig.getInstance(BaseApplication.getInst());
    }

    public void initStetho() {
        StethoInitializer.initialize(BaseApplication.getInst());
    }

    /**
     * Runs only with promoteImportantThread on. It gives the calling thread -20, the lowest nice
     * value, which is the highest priority setThreadPriority accepts.
     */
    public void raiseThreadPriority() {
        if (!AppSettings.getInstance().promoteImportantThread.enable()) {
            return;
        }
        android.os.Process.setThreadPriority(-20);
    }

    // Replaces AsyncTask's shared pool with the app's executor via reflection
    public void replaceAsyncTaskExecutor() {
        try {
            // Logs the pool before and after the swap. If reflection fails, the error is logged
            // and AsyncTask keeps its original pool.
            Logger.d("reflectAsyncTaskPool", "before:" + AsyncTask.THREAD_POOL_EXECUTOR);
            Field declaredField = AsyncTask.class.getDeclaredField("THREAD_POOL_EXECUTOR");
            declaredField.setAccessible(true);
            declaredField.set(null, TTExecutors.getNormalExecutor());
            Logger.d("reflectAsyncTaskPool", "after:" + AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Throwable th) {
            Logger.e("reflectAsyncTaskPool", th.toString());
        }
    }

    static {
        // Nine paths, matched exactly against Uri.getPath in reportApiOk, so a trailing slash
        // counts: /video/tv/tv_report_api matches only without one.
        ignoredMonitorPaths.add("/webcast/openapi/im/fetch/");
        ignoredMonitorPaths.add("/video/tv/platform/get_aweme_live/v1/");
        ignoredMonitorPaths.add("/video/tv/platform/shopping_marketing/v1/");
        ignoredMonitorPaths.add("/api/v1/live/room/showcoupon/");
        ignoredMonitorPaths.add("/live/campaign/redpack/show/");
        ignoredMonitorPaths.add("/api/v1/live/promotion/list/");
        ignoredMonitorPaths.add("/api/v1/live/promotion/campaigns/");
        ignoredMonitorPaths.add("/video/tv/tv_report_api");
        ignoredMonitorPaths.add("/service/2/app_log");
    }
}
