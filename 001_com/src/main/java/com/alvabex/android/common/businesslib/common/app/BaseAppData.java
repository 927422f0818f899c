/*
 * Holds app-wide state behind one lazily built instance: cached server settings, download white
 * lists, update prompting, the event-verification host, session timing and analytics user
 * activation. updateSettings compares incoming server JSON field by field with cached values.
 * flushSettings writes those values through saveSettings into the app-setting SharedPreferences,
 * and loadAppSettings reads them back on the first onContextCreated. Activity visibility callbacks
 * drive session durations, user activation and location refresh. AppLog session and config
 * callbacks post messages to mainHandler, so their follow-up work runs in handleMsg on the main
 * looper.
 */
package com.alvabex.android.common.businesslib.common.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.collection.WeakContainer;
import com.bytedance.common.utility.collection.WeakHandler;
import com.bytedance.common.utility.concurrent.ThreadPlus;
import com.bytedance.common.utility.persistent.SharedPrefsEditorCompat;
import com.bytedance.frameworks.baselib.network.http.NetworkParams;
import com.bytedance.frameworks.baselib.network.http.util.ProcessUtils;
import com.bytedance.module.container.AppServiceManager;
import com.alvabex.android.common.businesslib.common.LocationHelper;
import com.alvabex.android.common.businesslib.common.app.appdata.UserAgentAppConfig;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.app.settings.fetch.RawFetchTask;
import com.alvabex.android.common.businesslib.common.app.trait.AppTraitFixer;
import com.alvabex.android.common.businesslib.common.impression.verify.EventVerifyHelper;
import com.alvabex.android.common.businesslib.common.misc.HwInfo;
import com.alvabex.android.common.businesslib.common.misc.IdCache;
import com.alvabex.android.common.businesslib.common.misc.UserAgent;
import com.alvabex.android.common.businesslib.common.monitor.MonitorLogger;
import com.alvabex.android.common.businesslib.common.monitor.StartupMonitor;
import com.alvabex.android.common.businesslib.common.network.NetworkUtilsCompat2;
import com.alvabex.android.common.businesslib.channel.ChannelConfig;
import com.alvabex.android.common.businesslib.settings.SettingsHandler;
import com.alvabex.android.common.businesslib.legacy.applog.AppLogSetup;
import com.alvabex.android.common.businesslib.legacy.helper.AppLogHelper;
import com.alvabex.android.common.commonbase.ActivityTracker;
import com.alvabex.android.common.commonbase.config.AppConfig2;
import com.alvabex.android.common.commonbase.hooks.ActivityHooks;
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;
import com.alvabex.android.common.PrivacyDialogUtils;
import com.alvabex.android.tv.hostbase.IAbsActivity;
import com.alvabex.android.tv.hostbase.service.IAppSettingService;
import com.alvabex.android.tv.hostbase.service.IPluginService;
import com.alvabex.android.tv.hostbase.service.update.IUpdateHelper;
import com.alvabex.android.tv.hostbase.service.update.IUpdateService;
import com.veldavia.builddependencies.dependency.ServiceManager;
import com.pluto.Pluto;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.applog.EventVerify;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.UrlConfig;
import com.ss.android.common.lib.MobClickCombiner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object receives the activity visibility, activity-result, version-refresh, config-update and
 * log-session hooks. Callers reach it through inst(), which returns the UserAgentAppConfig
 * instance built in InstanceHolder.
 */
public class BaseAppData implements WeakHandler.IHandler,
        ActivityHooks.ActivityVisibilityListener, ActivityHooks.ActivityResultListener,
        IUpdateHelper.OnVersionRefreshListener, AppLog.ConfigUpdateListener,
        AppLog.ILogSessionHook {
    /**
     * Message codes dispatched by handleMsg on mainHandler. handleMsg also accepts code 10010,
     * which has no constant here.
     */
    private static final int MSG_APPLOG_SET_SSID = 102;
    private static final int MSG_POST_INIT = 103;
    private static final int MSG_WHITE_LIST_FILE_LOADED = 106;
    private static final int MSG_WHITE_LIST_FILE_ERROR = 107;
    private static final int MSG_RETRY_PLUGIN_SETTING = 200;

    final AtomicLong lastEventTime = new AtomicLong(0);

    public final static AtomicLong sessionCounter = new AtomicLong();
    private static ActivityHooks.IntListener listener;

    /**
     * Set to the activity passed to onActivityHidden and cleared in onActivityShown.
     * onActivityShown and the delayed check in onVersionRefreshed read it to find the current
     * activity.
     */
    public WeakReference<Activity> resumedActivityRef;
    private static String pendingUrl;
    private final Object stateLock = new Object();
    // 启动总时长
    public long totalDuration = 0;
    // session时长
    public long sessionDuration = 0;

    /**
     * Wall-clock millis recorded in onActivityHidden. onActivityShown subtracts it from the
     * current time to get whole seconds for the duration counters.
     */
    public volatile long resumeTime = 0;
    /**
     * Set in onActivityShown. onActivityHidden zeroes sessionDuration when more than 180000 ms
     * (three minutes) have passed since this time.
     */
    public volatile long pauseTime = 0;

    protected static boolean defaultUpdateSdk = false;
    protected static boolean isPushSyncing = false;
    protected static boolean isLocalTest = false;
    protected static boolean isNetworkAvailable = false;
    protected static boolean isPluginReady = false;
    protected static boolean isLaunchFinished = false;
    protected static boolean isAppLogEnabled = true;
    protected String appId;
    protected String downloadWhiteListFileUrl;
    protected String downloadWhiteListFileMd5;
    protected String downloadWhiteListFileStr;
    protected long downloadWhiteListFileTime;
    /**
     * Filled by parseDownloadWhiteList from the downloaded file text. downloadWhiteList below is
     * filled from the settings' own "download_white_list" array instead.
     */
    protected List<String> downloadWhiteListItems = new ArrayList<>();
    protected List<String> downloadWhiteList = new ArrayList<>();
    protected String interceptUrls = "";
    protected String downloadWhiteListJson = "";
    /**
     * Blocks overlapping fetches in fetchWhiteListFile. handleMsg clears it only on
     * MSG_WHITE_LIST_FILE_LOADED or MSG_WHITE_LIST_FILE_ERROR.
     */
    protected boolean whiteListFetching = false;
    protected com.alvabex.android.common.businesslib.common.misc.IdCache notifyMessageIds = new com.alvabex.android.common.businesslib.common.misc.IdCache(10);
    /**
     * Listeners are held weakly, so a Refreshable that nobody else references stops receiving
     * notifyListeners calls without being removed.
     */
    protected WeakContainer<Refreshable> listeners = new WeakContainer<>();
    /**
     * Plain ArrayList, so purgeExpiredCallbacks, removeCallbackNow and hasCallback all iterate it
     * without locking.
     */
    protected ArrayList<WeakCallback> weakCallbacks = new ArrayList<>();
    protected long launchTime = 0;
    protected boolean initialized = false;
    protected boolean eventVerifyPending = false;
    protected List<String> interceptUrlList = new ArrayList<>();
    /**
     * Bound to the main looper with this object as handler, so every posted message and Runnable
     * ends up on the main thread.
     */
    protected WeakHandler mainHandler = new WeakHandler(Looper.getMainLooper(), this);
    boolean pendingFlag = false;
    /**
     * Starts at -1, a value setConfirmPush never stores. The first call therefore always counts as
     * a change and is persisted.
     */
    private static int pushState = -1;
    private static int confirmPush = -1;
    /**
     * One-shot switches for delayed activation. onConfigUpdate clears firstConfigPending and sets
     * configFlushed after the first flush. activityPending records that activateUserForActivity
     * returned early while waiting for that flush.
     */
    private static boolean firstConfigPending = true;
    private static boolean configFlushed = false;
    private static boolean activityPending = false;
    /**
     * Volatile so the unsynchronized first check in setupAppLog sees a value set by another
     * thread.
     */
    private static volatile boolean logInitialized = false;
    private static final AppLogInitTask logInitTask = new AppLogInitTask();
    private int systemChannelMaxShowCount;
    private int nonSystemChannelMaxShowCount;
    private int notificationSoundMaxTimes = 1;
    private int pushMuteMaxCount = 1;
    private String pushMuteTip;
    private String jsActlogUrl;
    private String eventSenderHost = "";
    private long eventSenderHostRecordTime = 0;
    private boolean configChecked;
    /**
     * The value 1 is the only one that lets isPreDownloadAllowed return true. It starts at 2 or -1
     * and is overwritten by loadSettings and updateSettings.
     */
    private int updateSdk = defaultUpdateSdk ? 2 : -1;
    private int useSysNotificationStyle = 0;
    private int notificationBigImageEnabled = 1;
    private int placeholderCount = 0;
    private int placeholderIndex = 0;
    /**
     * Boxed and volatile so that null can mean "not computed yet". resetVersionState puts it back
     * to null.
     */
    private volatile Boolean versionOutdated;
    /**
     * Set only by checkForceUpdate after it shows the dialog. While it is set, checkSoftUpdate
     * does nothing, so a soft prompt never stacks on a forced one.
     */
    private boolean forceUpdateShown = false;
    private boolean placeholderFlag = false;
    /**
     * Settings waiting for delivery to IPluginService. retryPluginSettings clears them only after
     * a call that does not throw.
     */
    private JSONObject pendingSettings;
    private String sessionTag = "";
    /**
     * Counts consecutive failed deliveries. retryPluginSettings attempts delivery only while this
     * is at most 3, so a chain makes four attempts: counts 0, 1, 2 and 3.
     */
    private int pluginRetryCount = 0;
    /**
     * Both fields are read from BaseApplication when the instance is built, so the application
     * must be set up before inst() is first called.
     */
    protected final int versionCode = com.alvabex.android.common.businesslib.common.app.BaseApplication.getInst().getVersionCode();
    protected final Context context = com.alvabex.android.common.businesslib.common.app.BaseApplication.getInst().getContext();

    protected BaseAppData(String appId) {
        this.appId = appId;
    }

    public static BaseAppData inst() {
        return InstanceHolder.instance;
    }

    /**
     * Synchronized on the class because confirmPush is static. The preference is written only when
     * the 0/1 value differs from the cached one. Any exception, for example from the service
     * lookup, is swallowed and leaves the cache possibly updated without a write.
     */
    public static synchronized void setConfirmPush(final Context context, final boolean push) {
        try {
            boolean isConfirmPushChanged;
            isConfirmPushChanged = (confirmPush != (push ? 1 : 0));
            if (isConfirmPushChanged) {
                confirmPush = (push ? 1 : 0);
                SharedPreferences.Editor editor = AppServiceManager.get(IAppSettingService.class).getAppSettingSp().edit();
                editor.putInt("confirm_push", confirmPush);
                SharedPrefsEditorCompat.apply(editor);
            }
        } catch (Exception e) {
        }
    }

    public static void setUrl(String url) {
        pendingUrl = url;
    }

    /**
     * Opens the "small_data_sp" file in private mode (0) through Pluto rather than directly
     * through Context.
     */
    public static SharedPreferences getSmallDataSp(Context context) {
        return Pluto.getSharedPreferences(context, "small_data_sp", 0);
    }

    /**
     * Called once from onContextCreated after loadAppSettings, which is what fills eventSenderHost
     * before getEventSenderHost reads it here. Verification turns on only when the host has not
     * expired and DevConfig is enabled. Otherwise both verifiers are switched off.
     */
    protected void initAppData(Context context) {
        initLogSession(context);
        MobClickCombiner.init(context);
        launchTime = System.currentTimeMillis();
        try {
            if (!StringUtils.isEmpty(getEventSenderHost()) && com.alvabex.android.common.businesslib.common.misc.DevConfig.isEnabled()) {
                enableEventVerify();
            } else {
                EventVerify.inst().setEnable(false);
                EventVerifyHelper.getInstance().setEnabled(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The task is one shared static object. Each call replaces its weak context, so the context
     * from the latest call before privacy is confirmed is the one setupAppLog receives.
     */
    public static void initLogSession(Context context) {
        logInitTask.setContext(context);
        PrivacyDialogUtils.runWhenPrivacyConfirmed(logInitTask);
    }

    /**
     * Runs its body at most once per process. The flag is checked outside and then inside the
     * class lock, then set under the lock before the headers are built, so a second caller returns
     * early.
     */
    static void setupAppLog(Context context) {
        if (!logInitialized) {
            synchronized (BaseAppData.class) {
                if (logInitialized) return;
            }
        } else return;

        synchronized (BaseAppData.class) {
            logInitialized = true;
        }
        // The custom header carries the web user agent, plugin versions and the login flag.
        // Hardware identifiers are added only when uploadDeviceInfo is enabled, and the trait fix
        // runs only when didFix is enabled as well.
        Bundle customHeader = new Bundle();
        AppLogSetup.prepare();
        customHeader.putString("web_ua", UserAgent.getUserAgent());
        customHeader.putString("tv_plugin_version", AppLogHelper.getTvPluginVersion() + "");
        customHeader.putString("tv_lynx_plugin_version", AppLogHelper.getTvLynxPluginVersion() + "");
        customHeader.putString("can_login", ChannelConfig.hideLogin ? "0" : "1");
        if (AppSettings.getInstance().uploadDeviceInfo.enable()) {
            customHeader.putString("wire_mac", HwInfo.getMacAddress());
            customHeader.putString("wireless_mac", HwInfo.getDeviceMacAddress(context));
            customHeader.putString("bluetooth_mac", HwInfo.getBluetoothMac(context));
            customHeader.putString("ssid", HwInfo.getWifiSsid(context));
            customHeader.putString("bssid", HwInfo.getWifiBssid(context));
            if (AppSettings.getInstance().didFix.enable()) {
                AppTraitFixer.Companion.fixAppTrait();
            }
        }
        AppLog.setCustomerHeader(customHeader);
        AppLog.setAbortPackMiscIfException(AppSettings.getInstance().applogEnableAbortPackMiscIfException.enable());
        AppLog.setExtendCursorWindowIfOverflow(AppSettings.getInstance().applogEnableExtendCursorIfOverflow.enable());
        if (AppSettings.getInstance().enableApplogPrintAlog.enable()) {
            AppLog.setLogger(new AppLogger());
        }
        // AppLog is told to wait up to 30 * 1000 = 30000 ms for a device id. After that, init is
        // called with the CHINA URL config.
        AppLog.setWaitDid(30 * 1000L);
        AppLog.init(context, false, UrlConfig.CHINA);
    }

    public void resetVersionState() {
        versionOutdated = null;
    }

    /**
     * Runs from onActivityHidden only after initialization. It asks the settings service for
     * settings and then refreshes location.
     */
    public void refreshLocationOnResume(Activity activity) {
        if (Logger.debug()) {
            Logger.i("LocationHelper", "BaseAppData onActivityResumed tryRefreshLocation()");
        }
        AppServiceManager.get(IAppSettingService.class).tryGetSettings();
        LocationHelper.tryRefreshLocation();
    }

    @Override
    public void onActivityShown(Activity activity) {
        if (activity instanceof IAbsActivity) {
            IAbsActivity absActivity = (IAbsActivity) activity;
            if (absActivity.enableMobClick()) {
                MobClickCombiner.onPause(activity);
            }
        }
        long now = System.currentTimeMillis();
        long duration = 5; // default duration
        Activity resumedActivity = (resumedActivityRef != null) ? resumedActivityRef.get() : null;
        if (resumedActivity != null && resumedActivity == activity) {
            duration = (now - resumeTime) / 1000;
            if (duration <= 0L) {
                duration = 2;
            }
        }
        totalDuration += duration;
        sessionDuration += duration;
        pauseTime = now;
        if (resumedActivityRef != null) {
            resumedActivityRef.clear();
        }
        // A new event sender host set through setEventSenderHost is persisted here, on the next
        // visibility change, rather than immediately.
        if (eventVerifyPending) {
            flushSettings(activity);
            eventVerifyPending = false;
        }
    }

    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case 10010:
                // Only an IdCache.IdEntry payload is accepted. With arg1 equal to 1 it is added to
                // notifyMessageIds and all settings are flushed at once.
                if (!(msg.obj instanceof IdCache.IdEntry)) {
                    return;
                }

                IdCache.IdEntry entry = (IdCache.IdEntry) msg.obj;
                if (Logger.debug()) Logger.d("PushService", "save MessageId = "
                        + entry.toString());
                int type = msg.arg1;
                if (type == 1) {
                    addNotifyMessage(entry);
                    flushSettings(context);
                }
                break;
            // A failed fetch only releases the guard, so the next fetchWhiteListFile call can try
            // again.
            case MSG_WHITE_LIST_FILE_ERROR:
                whiteListFetching = false;
                break;
            case MSG_RETRY_PLUGIN_SETTING:
                // With qualitySettingsAsync on, the retry runs on a worker thread from ThreadPlus;
                // otherwise it runs here on the main thread.
                if (AppSettings.getInstance().qualitySettingsAsync.enable()) {
                    ThreadPlus.submitRunnable(new Runnable() {
                        @Override
                        public void run() {
                            retryPluginSettings();
                        }
                    });
                } else {
                    retryPluginSettings();
                }
                break;
            // The downloaded text replaces the cached file string and its parsed items, and the
            // load time is stamped. String and time are written with commit, which is synchronous,
            // rather than apply.
            case MSG_WHITE_LIST_FILE_LOADED:
                whiteListFetching = false;
                if (msg.obj instanceof String) {
                    downloadWhiteListFileStr = (String) msg.obj;
                    parseDownloadWhiteList();
                    downloadWhiteListFileTime = System.currentTimeMillis();
                    SharedPreferences sp = AppServiceManager.get(IAppSettingService.class).getAppSettingSp();
                    sp.edit().putString("download_white_list_file_str", downloadWhiteListFileStr)
                            .putLong("download_white_list_file_time", downloadWhiteListFileTime).commit();
                }
                break;
            case MSG_APPLOG_SET_SSID: {
                // The SSID request runs only when both the client id and the server device id are
                // present. It runs on a new thread and fills a map that nothing reads afterwards.
                if (!StringUtils.isEmpty(AppLog.getClientId()) && !StringUtils.isEmpty(AppLog.getServerDeviceId())) {
                    new ThreadPlus() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = new HashMap<>();
                            AppLog.getSSIDs(params);
                        }
                    }.start();
                }
                // The lookup can return null, so reset is only called on a non-null handler.
                SettingsHandler handler = com.bytedance.frameworks.a.a.a_2.b(SettingsHandler.class);
                if (handler != null) {
                    handler.reset();
                }
                break;
            }
            case MSG_POST_INIT:
                onPostInit();
                break;
        }
    }

    @Override
    public void onLogSessionBatchEvent(long sessionNumber, String sessionName, JSONObject event) {
        com.alvabex.android.common.businesslib.common.impression.ImpressionHelper.getInstance().attachImpressions(sessionNumber, sessionName, event);
    }

    @Override
    public void onLogSessionStart(long sessionNumber) {
        mainHandler.sendEmptyMessage(MSG_POST_INIT);
        com.alvabex.android.common.businesslib.common.impression.ImpressionHelper.getInstance().setSessionId(sessionNumber);
    }

    public String getSessionTag() {
        return sessionTag;
    }

    @Override
    public void onLogSessionTerminate(long sessionNumber, String sessionName, JSONObject event) {
        // The terminated session's name is kept and exposed through getSessionTag.
        sessionTag = sessionName;
    }

    @Override
    public void onVersionRefreshed() {
        notifyListeners();
        IUpdateHelper updateService = AppServiceManager.get(IUpdateService.class).getUpdateHelper();
        int latency = updateService == null ? 1 : updateService.getLatency();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (resumedActivityRef == null) return;
                Activity activity = resumedActivityRef.get();
                if (activity == null) {
                    return;
                }
                if ((activity instanceof IAbsActivity) && ((IAbsActivity) activity).isActive()) {
                    checkSoftUpdate(activity);
                }
            }
        }, latency * 1000L);
    }

    /**
     * Prompts for an optional update with a growing back-off. First the pre-download window is
     * refreshed for a new version code and a download is started on Wi-Fi when no ready APK
     * exists. It returns early while the pre-download delay is still running, while the hint
     * back-off has not expired, or when the network is not Wi-Fi and the update is not forced.
     */
    void checkSoftUpdate(Activity activity) {
        if (forceUpdateShown) return;
        IUpdateHelper updateService = AppServiceManager.get(IUpdateService.class).getUpdateHelper();
        if (updateService == null || !updateService.isCurrentVersionOut()) return;
        long now = System.currentTimeMillis();
        int versionCode = updateService.getVersionCode();
        if (updateService.needPreDownload()) {
            if (versionCode != AppSettings.getInstance().preDownloadVersion.get()) {
                AppSettings.getInstance().preDownloadVersion.set(versionCode);
                AppSettings.getInstance().preDownloadDelayDays.set(updateService.getPreDownloadDelayDays());
                AppSettings.getInstance().preDownloadDelaySecond.set(updateService.getPreDownloadDelaySecond());
                AppSettings.getInstance().preDownloadStartTime.set(now);
            }
            if (updateService.getUpdateReadyApk() == null && NetworkUtilsCompat2.isWifi()) {
                updateService.startPreDownload();
                if (Logger.debug()) Logger.i("UpdateHelper", "begin pre download");
            }
        }
        // A delay in seconds other than -1 takes precedence over the delay in days. Example: a
        // delay of 600 seconds started at time T keeps returning here until now is at least T +
        // 600000 ms.
        if (AppSettings.getInstance().preDownloadDelaySecond.get() != -1) {
            if (updateService.needPreDownload() &&
                    now - AppSettings.getInstance().preDownloadStartTime.get() < 1000L * AppSettings.getInstance().preDownloadDelaySecond.get()) {
                if (Logger.debug()) Logger.i("UpdateHelper", "in ore download delay second");
                return;
            }
        } else {
            if (updateService.needPreDownload() &&
                    now - AppSettings.getInstance().preDownloadStartTime.get() < AppSettings.getInstance().preDownloadDelayDays.get() * 24 * 3600 * 1000L) {
                if (Logger.debug()) Logger.i("UpdateHelper", "in pre download delay");
                return;
            }
        }
        // A new version code restarts the back-off, so the first hint for it is shown immediately.
        if (versionCode != AppSettings.getInstance().lastHintVersion.get()) {
            AppSettings.getInstance().hintVersionDelayDays.set(0);
            AppSettings.getInstance().lastHintTime.set(0L);
        }
        long delayTime = AppSettings.getInstance().hintVersionDelayDays.get() * 24 * 3600 * 1000L;
        if (now - AppSettings.getInstance().lastHintTime.get() < delayTime) {
            return;
        }
        if (!NetworkUtilsCompat2.isWifi() && !updateService.isForceUpdate()) {
            return;
        }
        // Each shown hint doubles the wait, capped at 16 days: 0 becomes 1, then 2, 4, 8, 16, 16.
        // Example: after the third hint the next one is due 4 * 24 * 3600 * 1000 = 345600000 ms
        // later.
        if (AppSettings.getInstance().hintVersionDelayDays.get() <= 0) {
            AppSettings.getInstance().hintVersionDelayDays.set(1);
        } else {
            AppSettings.getInstance().hintVersionDelayDays.set(AppSettings.getInstance().hintVersionDelayDays.get() * 2);
            if (AppSettings.getInstance().hintVersionDelayDays.get() > 16) {
                AppSettings.getInstance().hintVersionDelayDays.set(16);
            }
        }
        AppSettings.getInstance().lastHintVersion.set(versionCode);
        AppSettings.getInstance().lastHintTime.set(now);
        updateService.showUpdateAvailDialog(activity, true);
    }

    /**
     * Runs the same pre-download steps as checkSoftUpdate but skips the hint back-off and Wi-Fi
     * gate. It shows the dialog only when the update is forced. forceUpdateShown is reset at entry
     * and set again only when the dialog is shown.
     */
    public void checkForceUpdate(Activity activity) {
        forceUpdateShown = false;
        IUpdateHelper updateService = AppServiceManager.get(IUpdateService.class).getUpdateHelper();
        if (updateService == null || !updateService.isCurrentVersionOut()) return;
        long now = System.currentTimeMillis();
        int versionCode = updateService.getVersionCode();
        if (updateService.needPreDownload()) {
            if (versionCode != AppSettings.getInstance().preDownloadVersion.get()) {
                AppSettings.getInstance().preDownloadVersion.set(versionCode);
                AppSettings.getInstance().preDownloadDelayDays.set(updateService.getPreDownloadDelayDays());
                AppSettings.getInstance().preDownloadDelaySecond.set(updateService.getPreDownloadDelaySecond());
                AppSettings.getInstance().preDownloadStartTime.set(now);
            }
            if (updateService.getUpdateReadyApk() == null && NetworkUtilsCompat2.isWifi()) {
                updateService.startPreDownload();
            }
        }
        if (AppSettings.getInstance().preDownloadDelaySecond.get() != -1) {
            if (updateService.needPreDownload() &&
                    now - AppSettings.getInstance().preDownloadStartTime.get() < 1000L * AppSettings.getInstance().preDownloadDelaySecond.get()) {
                return;
            }
        } else {
            if (updateService.needPreDownload() &&
                    now - AppSettings.getInstance().preDownloadStartTime.get() < AppSettings.getInstance().preDownloadDelayDays.get() * 24 * 3600 * 1000L) {
                return;
            }
        }
        if (!updateService.isForceUpdate()) return;
        AppSettings.getInstance().lastHintVersion.set(versionCode);
        AppSettings.getInstance().lastHintTime.set(now);
        updateService.showUpdateAvailDialog(activity, true);
        forceUpdateShown = true;
    }

    /**
     * A channel that matches any BRAND_BLACKLIST entry, ignoring case, is refused outright.
     * Otherwise the server's update_sdk value must be exactly 1.
     */
    public boolean isPreDownloadAllowed() {
        String channel = BaseApplication.getInst().getChannel();
        for (String s : AppConfig2.BRAND_BLACKLIST) {
            if (s.equalsIgnoreCase(channel)) {
                return false;
            }
        }
        return updateSdk == 1;
    }

    /**
     * Any non-zero unifyApiUseragent value installs getUserAgent(), which is the "http.agent"
     * system property here, as the network default. Zero clears the default by passing null.
     */
    public void updateUserAgent() {
        if (AppSettings.getInstance().unifyApiUseragent.get() != 0) {
            NetworkParams.setDefaultUserAgent(getUserAgent());
        } else {
            NetworkParams.setDefaultUserAgent(null);
        }
    }

    /**
     * Rebuilds the cached state from preferences. Each JSON list is cleared first, so a parse
     * failure leaves it empty, not stale. The parsed download white list items are kept from
     * before, because this code never reads the stored file string.
     */
    protected void loadSettings(SharedPreferences sp) {
        interceptUrls = sp.getString("intercept_urls", "");
        if (interceptUrls == null) interceptUrls = "";
        try {
            interceptUrlList.clear();
            if (interceptUrls.length() > 0) {
                parseStringArray(new JSONArray(interceptUrls), interceptUrlList);
            }
        } catch (Exception e) {
        }
        downloadWhiteListJson = sp.getString("download_white_list", "");
        if (downloadWhiteListJson == null) downloadWhiteListJson = "";
        try {
            downloadWhiteList.clear();
            if (downloadWhiteListJson.length() > 0) {
                parseStringArray(new JSONArray(downloadWhiteListJson), downloadWhiteList);
            }
        } catch (Exception e) {
        }
        // The SettingsHandler receives the preferences only when the lookup returns non-null.
        notifyMessageIds.loadIds(sp.getString("notify_message_ids", ""));
        SettingsHandler handler = com.bytedance.frameworks.a.a.a_2.b(SettingsHandler.class);
        if (handler != null) {
            handler.onPrefsReady(sp);
        }
        parseDownloadWhiteList();
        // Defaults here mirror the field initialisers, so a fresh install keeps the same values as
        // an unloaded instance.
        this.updateSdk = sp.getInt("update_sdk", defaultUpdateSdk ? 2 : -1);
        this.useSysNotificationStyle = sp.getInt("use_sys_notification_style", 0);
        this.notificationBigImageEnabled = sp.getInt("notification_big_image_enabled", 1);
        this.systemChannelMaxShowCount = sp.getInt("video_system_channel_max_show_count", 0);
        this.nonSystemChannelMaxShowCount = sp.getInt("video_nonsystem_channel_max_show_count", 0);
        this.notificationSoundMaxTimes = sp.getInt("video_notification_sound_max_times", 1);
        this.pushMuteMaxCount = sp.getInt("video_push_mute_max_count", 1);
        this.pushMuteTip = sp.getString("video_push_mute_tip", null);
    }

    /**
     * Writes every cached setting into the caller's editor. The caller, flushSettings, applies it.
     * The white list MD5 is written only when a downloaded file string exists, while URL, string
     * and time are always written.
     */
    protected void saveSettings(SharedPreferences.Editor ed) {
        ed.putString("intercept_urls", interceptUrls);
        AppSettings.getInstance().lastVersionCode.set(
                com.alvabex.android.common.businesslib.common.app.BaseApplication.getInst().getVersionCode());
        ed.putString("notify_message_ids", notifyMessageIds.saveIds())
                .putString("download_white_list_file_url", downloadWhiteListFileUrl);
        if (!StringUtils.isEmpty(downloadWhiteListFileStr)) {
            ed.putString("download_white_list_file_md5", downloadWhiteListFileMd5);
        }
        ed.putString("download_white_list_file_str", downloadWhiteListFileStr)
                .putLong("download_white_list_file_time", downloadWhiteListFileTime);
        SettingsHandler handler = com.bytedance.frameworks.a.a.a_2.b(SettingsHandler.class);
        if (handler != null) {
            handler.onEditorReady(ed);
        }
        ed.putInt("update_sdk", updateSdk)
                .putInt("use_sys_notification_style", useSysNotificationStyle)
                .putInt("notification_big_image_enabled", notificationBigImageEnabled)
                .putInt("video_system_channel_max_show_count", systemChannelMaxShowCount)
                .putInt("video_nonsystem_channel_max_show_count", nonSystemChannelMaxShowCount)
                .putInt("video_notification_sound_max_times", notificationSoundMaxTimes)
                .putInt("video_push_mute_max_count", pushMuteMaxCount)
                .putString("video_push_mute_tip", pushMuteTip)
                .putString("js_actlog_url", jsActlogUrl)
                .putString("event_sender_host", eventSenderHost)
                .putLong("event_sender_host_record_time", eventSenderHostRecordTime);
    }

    /**
     * Delivers pendingSettings to the plugin service. Each failure increments the count and
     * schedules one retry MSG_RETRY_PLUGIN_SETTING after pluginSettingUpdateDelayTime. Any retry
     * already queued is removed first, so at most one is pending.
     */
    void retryPluginSettings() {
        if (pluginRetryCount <= 3) {
            try {
                if (pendingSettings != null) {
                    ServiceManager.getService(IPluginService.class).tryUpdateAppSetting(pendingSettings);
                    pluginRetryCount = 0;
                    pendingSettings = null;
                }
            } catch (Throwable e) {
                pluginRetryCount++;
                mainHandler.removeMessages(MSG_RETRY_PLUGIN_SETTING);
                mainHandler.sendEmptyMessageDelayed(MSG_RETRY_PLUGIN_SETTING, AppSettings.getInstance().pluginSettingUpdateDelayTime.get());
                Logger.d("xg_plugin", e.toString());
                MonitorLogger.log("xg_plugin", e.toString());
            }
        } else {
            Logger.d("xg_plugin", "update over time");
            MonitorLogger.log("xg_plugin", "update over time");
        }
    }

    /**
     * Applies server settings and returns true when any cached value changed, which tells the
     * caller a flush is due. AppSettings is updated and plugin delivery is tried before the local
     * comparison. Each list is compared by its JSON text, with a missing array treated as "".
     */
    public boolean updateSettings(JSONObject settings) {
        boolean refresh = false;

        AppSettings.getInstance().updateSettingsFromServer(settings);
        pendingSettings = settings;
        retryPluginSettings();
        boolean refreshIntercept = false;
        boolean refreshWhiteList = false;
        try {
            JSONArray interceptUrlArr = settings.optJSONArray("intercept_urls");
            String interceptUrlStr = (interceptUrlArr != null) ? interceptUrlArr.toString() : "";
            if (!interceptUrlStr.equals(interceptUrls)) {
                try {
                    interceptUrlList.clear();
                    interceptUrls = interceptUrlStr;
                    parseStringArray(interceptUrlArr, interceptUrlList);
                } catch (Exception e) {
                }
                refreshIntercept = true;
            }
        } catch (Exception e) {
        }
        try {
            JSONArray whiteListArr = settings.optJSONArray("download_white_list");
            String whiteListStr = (whiteListArr != null) ? whiteListArr.toString() : "";
            if (!whiteListStr.equals(downloadWhiteListJson)) {
                try {
                    downloadWhiteList.clear();
                    downloadWhiteListJson = whiteListStr;
                    parseStringArray(whiteListArr, downloadWhiteList);
                } catch (Exception e) {
                }
                refreshWhiteList = true;
            }
        } catch (Exception e) {
        }
        String urlSetting = getStringSetting(settings, "download_white_list_file_url");
        if (!StringUtils.equal(urlSetting, downloadWhiteListFileUrl)) {
            downloadWhiteListFileUrl = urlSetting;
            refreshWhiteList = true;
        }
        String md5Setting = getStringSetting(settings, "download_white_list_file_md5");
        long now = System.currentTimeMillis();

        // The file is refetched only when the MD5 differs and the last load is more than 24 * 3600
        // * 1000 = 86400000 ms old. A different MD5 seen inside that day is not stored, so a later
        // call compares against the old value again.
        if (!StringUtils.equal(md5Setting, downloadWhiteListFileMd5) &&
                now - downloadWhiteListFileTime > 24 * 3600 * 1000) {
            downloadWhiteListFileMd5 = md5Setting;
            fetchWhiteListFile();
            refreshWhiteList = true;
        }
        // The hotfix switch is forwarded to the static listener on every update, changed or not,
        // with -1 when the key is absent.
        int hotfixValue = getIntSettingOrDefault(settings, "android_hotfix_switch", -1);
        notifyHostStatus(hotfixValue);
        // A missing update_sdk key reads as 1, or 2 when defaultUpdateSdk is set, whereas the
        // preference fallback in loadSettings is -1.
        int updateSdkValue = settings.optInt("update_sdk", defaultUpdateSdk ? 2 : 1);
        if (updateSdkValue != updateSdk) {
            updateSdk = updateSdkValue;
            refresh = true;
        }
        // getIntSetting yields -1 for a missing or non-numeric key. Every negative value fails the
        // > -1 guard, so absent keys never overwrite the cached values.
        int styleValue = getIntSetting(settings, "use_sys_notification_style");
        if (styleValue > -1 && styleValue != useSysNotificationStyle) {
            useSysNotificationStyle = styleValue;
            refresh = true;
        }
        int bigImageValue = getIntSetting(settings, "notification_big_image_enabled");
        if (bigImageValue > -1 && bigImageValue != notificationBigImageEnabled) {
            notificationBigImageEnabled = bigImageValue;
            refresh = true;
        }
        int systemChannelValue = getIntSetting(settings, "video_system_channel_max_show_count");
        if (systemChannelValue > -1 && systemChannelValue != systemChannelMaxShowCount) {
            systemChannelMaxShowCount = systemChannelValue;
            refresh = true;
        }
        int nonSystemChannelValue = getIntSetting(settings, "video_nonsystem_channel_max_show_count");
        if (nonSystemChannelValue > -1 && nonSystemChannelValue != nonSystemChannelMaxShowCount) {
            nonSystemChannelMaxShowCount = nonSystemChannelValue;
            refresh = true;
        }
        int notificationSoundValue = getIntSetting(settings, "video_notification_sound_max_times");
        if (notificationSoundValue > -1 && notificationSoundValue != notificationSoundMaxTimes) {
            notificationSoundMaxTimes = notificationSoundValue;
            refresh = true;
        }
        int pushMuteValue = getIntSetting(settings, "video_push_mute_max_count");
        if (pushMuteValue > -1 && pushMuteValue != pushMuteMaxCount) {
            pushMuteMaxCount = pushMuteValue;
            refresh = true;
        }
        // optString returns "" for a missing key. A missing tip therefore replaces a null tip with
        // "" and reports a change.
        String pushMuteTipValue = getStringSetting(settings, "video_push_mute_tip");
        if (!TextUtils.equals(pushMuteTipValue, pushMuteTip)) {
            pushMuteTip = pushMuteTipValue;
            refresh = true;
        }
        String jsActUrl = getStringSetting(settings, "js_actlog_url");
        if (!StringUtils.equal(jsActUrl, jsActlogUrl)) {
            jsActlogUrl = jsActUrl;
            refresh = true;
        }
        return refreshIntercept || refreshWhiteList || refresh;
    }

    /**
     * The first call loads settings before initAppData so the persisted event sender host is
     * available there. Later calls only run onActivityCreated.
     */
    public void onContextCreated(Context context) {
        if (!initialized) {
            loadAppSettings();
            initAppData(context);
            onActivityCreated(context);
            initialized = true;
        } else {
            onActivityCreated(context);
        }
    }

    /**
     * Non-activity contexts are ignored. For activities, AppLog is notified, and the installed
     * version code is stored when it differs from the saved one.
     */
    protected void onActivityCreated(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        AppLog.onActivityCreate(context);
        int newVersion = com.alvabex.android.common.businesslib.common.app.BaseApplication.getInst().getVersionCode();
        if (newVersion != getSettingsVersionCode()) {
            AppSettings.getInstance().lastVersionCode.set(newVersion);
        }
    }

    /**
     * eventSenderHost and its record time are read here rather than in loadSettings, and
     * updateUserAgent runs last because it depends on the settings just loaded.
     */
    protected void loadAppSettings() {
        IAppSettingService appSettingService = AppServiceManager.get(IAppSettingService.class);
        SharedPreferences sp = appSettingService.getAppSettingSp();
        this.loadSettings(sp);
        this.jsActlogUrl = appSettingService.getAppSettingSp().getString("js_actlog_url", "");
        this.eventSenderHost = appSettingService.getAppSettingSp().getString("event_sender_host", "");
        this.eventSenderHostRecordTime = appSettingService.getAppSettingSp().getLong("event_sender_host_record_time", 0);
        updateUserAgent();
    }

    /**
     * Clears eventVerifyPending, so a host change already included in this write is not flushed
     * again by onActivityShown.
     */
    public void flushSettings(Context context) {
        eventVerifyPending = false;
        IAppSettingService appSettingService = AppServiceManager.get(IAppSettingService.class);
        SharedPreferences sp = appSettingService.getAppSettingSp();
        SharedPreferences.Editor ed = sp.edit();
        saveSettings(ed);
        SharedPrefsEditorCompat.apply(ed);
    }

    @Override
    public final void onActivityHidden(Activity activity) {
        if (activity instanceof IAbsActivity) {
            IAbsActivity absActivity = (IAbsActivity) activity;
            if (absActivity.enableMobClick()) {
                MobClickCombiner.onResume(activity);
            }
        }
        activateUserForActivity(activity);
        // The ads activity, and activities of the type checked here, do not report a resume to
        // StartupMonitor.
        if (!"com.alvabex.android.business.tvbase.base.app.schema.AdsAppActivity".equals(activity.getLocalClassName()) && !(activity instanceof com.g.a.a_2)) {
            StartupMonitor.onActivityResume();
        }
        long now = System.currentTimeMillis();
        resumedActivityRef = new WeakReference<>(activity);
        resumeTime = now;
        if (now - pauseTime > 180000) {
            sessionDuration = 0L;
        }
        if (!initialized) {
            return;
        }
        refreshLocationOnResume(activity);
    }

    /**
     * With splashMainMerge on, the module MainActivity counts as the main activity; the feed
     * HomeActivity always does.
     */
    private boolean isMainActivity(Activity activity) {
        if (activity == null) return false;
        String clsName = activity.getLocalClassName();

        boolean mainActCondition = (AppSettings.getInstance().splashMainMerge.enable() &&
                "com.alvabex.android.tv.module.home.view.MainActivity".equals(clsName));
        if (mainActCondition) {
            return mainActCondition;
        }

        return "com.alvabex.tv.plugin.feed.home.view.HomeActivity".equals(clsName);
    }

    /**
     * Skipped activities never activate. When delayed activation is enabled and the first config
     * flush has not happened, the request is parked in activityPending for onConfigUpdate. The
     * main activity is activated through a posted Runnable until launch finishes; every other
     * activity is activated at once.
     */
    private void activateUserForActivity(final Activity activity) {
        if (isSkipActivity(activity)) {
            if (Logger.debug()) {
                Logger.d("Launch", "AppInitHelper.activateUser: skip");
            }
            return;
        }
        // wait for the first config update before activating the user
        if (StartupMonitor.isDelayActivateEnabled()) {
            if (!configFlushed) {
                activityPending = true;
                return;
            }
        }
        if (isMainActivity(activity) && !StartupMonitor.isLaunchFinished()) {
            MainThreadHandler.getHandler().post(() -> activateUserDeferred(activity));
        } else {
            activateUserNow(activity);
        }
    }

    private void activateUserDeferred(Activity activity) {
        activateUserNow(activity);
    }

    /**
     * Mirrors isMainActivity: with splashMainMerge off, MainActivity is skipped instead of treated
     * as main. The ads activity is always skipped.
     */
    private boolean isSkipActivity(Activity activity) {
        if (activity == null) return false;
        String clsName = activity.getLocalClassName();

        boolean mainActCondition = ("com.alvabex.android.tv.module.home.view.MainActivity".equals(clsName) &&
                !AppSettings.getInstance().splashMainMerge.enable());
        if (mainActCondition) {
            return mainActCondition;
        }

        return "com.alvabex.android.business.tvbase.base.app.schema.AdsAppActivity".equals(clsName);
    }

    /**
     * A null activity is ignored; a deferred post can pass one that the caller already held.
     */
    public void activateUserNow(Activity activity) {
        if (activity == null) {
            return;
        }
        if (Logger.debug()) {
            Logger.d("Launch", "AppInitHelper.activateUser: pass, act = " + activity);
        }
        AppLog.activeUser(activity);
    }

    /**
     * Marshals the purge onto the main looper because weakCallbacks is an unsynchronized list
     * shared with the add and remove methods.
     */
    private void removeExpiredCallbacksOnMain() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    purgeExpiredCallbacks();
                }
            });
        } else {
            purgeExpiredCallbacks();
        }
    }

    /**
     * Invokes every live callback and drops each one that returns true. A callback whose referent
     * was collected returns false and stays in the list.
     */
    void purgeExpiredCallbacks() {
        if (weakCallbacks == null) return;
        Iterator<WeakCallback> it = weakCallbacks.iterator();
        while (it.hasNext()) {
            WeakCallback callback = it.next();
            if (callback.invokeAndCheck()) {
                it.remove();
            }
        }
    }

    @Override
    public void onConfigUpdate() {
        mainHandler.sendEmptyMessage(MSG_APPLOG_SET_SSID);
        try {
            if (!TextUtils.isEmpty(TeaAgent.getServerDeviceId())) {
                if (StartupMonitor.isDelayActivateEnabled()) {
                    if (firstConfigPending) {
                        AppLog.flush();
                        firstConfigPending = false;
                        configFlushed = true;
                        if (activityPending) {
                            Activity activity = ActivityTracker.getTopActivity();
                            if (activity != null) {
                                activateUserForActivity(activity);
                            }
                        }
                    }
                }
                removeExpiredCallbacksOnMain();
            }
            // The app_track value is checked once per instance. When the stored value is empty,
            // the string returned for the package code path is parsed as a JSON object. Any
            // failure is swallowed by the outer catch.
            if (configChecked) {
                return;
            }
            configChecked = true;
            SharedPreferences sp = Pluto.getSharedPreferences(BaseApplication.getInst(), com.ss.android.deviceregister.base.b.a(), 0);
            String appTrack = sp.getString("app_track", "");
            if (TextUtils.isEmpty(appTrack)) {
                appTrack = com.ss.android.usergrowth.a_2.a(context.getPackageCodePath());
                if (!TextUtils.isEmpty(appTrack)) {
                    AppLog.setAppTrack(new JSONObject(appTrack));
                }
                if (Logger.debug()) {
                    Logger.d("BaseAppData", "onConfigUpdate: appTrack = " + appTrack);
                }
            }
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onRemoteConfigUpdate(boolean sync) {
        IAppSettingService appSettingService = AppServiceManager.get(IAppSettingService.class);
        appSettingService.onRemoteConfigUpdate(sync);
    }

    public void addNotifyMessage(IdCache.IdEntry info) {
        notifyMessageIds.addId(info);
    }

    protected int getIntSetting(JSONObject json, String name) {
        return json.optInt(name, -1);
    }

    protected int getIntSettingOrDefault(JSONObject json, String name, int defaultValue) {
        return json.optInt(name, defaultValue);
    }

    protected String getStringSetting(JSONObject json, String name) {
        return json.optString(name);
    }

    /**
     * A null array is a no-op. Empty strings are skipped, and results are appended, so callers
     * clear the target list first.
     */
    private void parseStringArray(JSONArray arr, List<String> results) {
        if (arr != null) {
            int len = arr.length();
            String substr;
            for (int i = 0; i < len; i++) {
                substr = arr.optString(i);
                if (substr != null && substr.length() > 0) {
                    results.add(substr);
                }
            }
        }
    }

    /**
     * Not marshalled to the main thread, unlike removeCallback, so callers must add from the main
     * thread.
     */
    public void addWeakCallback(WeakCallback callback) {
        weakCallbacks.add(callback);
    }

    /**
     * weakCallbacks is a plain ArrayList, so the removal is moved to the main thread.
     */
    public void removeCallback(final Function0<Boolean> callback) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeCallbackNow(callback);
                }
            });
        } else {
            removeCallbackNow(callback);
        }
    }

    /**
     * Matches by identity and removes every entry holding the callback, not just the first.
     */
    void removeCallbackNow(Function0<Boolean> callback) {
        Iterator<WeakCallback> it = weakCallbacks.iterator();
        while (it.hasNext()) {
            WeakCallback item = it.next();
            if (item.matchesFunction(callback)) {
                it.remove();
            }
        }
    }

    /**
     * Compares the weak referent by identity, so a callback that is equal but a different object
     * does not match.
     */
    public boolean hasCallback(Function0<Boolean> callback) {
        for (WeakCallback item : weakCallbacks) {
            if (item.get() == callback) {
                return true;
            }
        }
        return false;
    }

    public void notifyListeners() {
        for (Refreshable listener : listeners) {
            if (listener != null) {
                listener.onRefresh();
            }
        }
    }

    protected String getUserAgent() {
        return System.getProperty("http.agent");
    }

    public int getSettingsVersionCode() {
        return AppSettings.getInstance().lastVersionCode.get();
    }

    /**
     * Does nothing while a fetch is running or when no URL is known. The task receives
     * mainHandler, and the guard is released only by the loaded or error message.
     */
    public void fetchWhiteListFile() {
        if (whiteListFetching || StringUtils.isEmpty(downloadWhiteListFileUrl)) {
            return;
        }
        whiteListFetching = true;
        new RawFetchTask(context, mainHandler, downloadWhiteListFileUrl).start();
    }

    /**
     * An empty or unparsable file keeps the previous items, because the list is cleared only after
     * a non-empty array has been parsed.
     */
    private void parseDownloadWhiteList() {
        if (!StringUtils.isEmpty(downloadWhiteListFileStr)) {
            try {
                JSONArray arr = new JSONArray(downloadWhiteListFileStr);
                if (arr.length() > 0) {
                    downloadWhiteListItems.clear();
                    parseStringArray(arr, downloadWhiteListItems);
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The static listener may be absent, in which case the status is dropped.
     */
    private void notifyHostStatus(int status) {
        if (listener == null) return;
        listener.onIntEvent(status);
    }

    /**
     * Computed once and cached until resetVersionState clears it. It is true when the version
     * recorded by StartupMonitor is lower than the installed one.
     */
    public boolean isOutdatedVersion() {
        if (versionOutdated == null) {
            versionOutdated = StartupMonitor.getLastVersionCode() < BaseApplication.getInst().getVersionCode();
        }
        return versionOutdated;
    }

    /**
     * Reading has a side effect. After 86400 * 2000 = 172800000 ms (two days) since the host was
     * recorded, the host and its time are reset, so callers get "".
     */
    public String getEventSenderHost() {
        if (System.currentTimeMillis() - eventSenderHostRecordTime > 86400 * 2000) {
            eventSenderHost = "";
            eventSenderHostRecordTime = 0;
        }
        return eventSenderHost;
    }

    /**
     * A null host keeps the stored value but still disables verification, since
     * StringUtils.isEmpty counts null as empty. An empty host is stored and stamped, then disables
     * verification. A new non-empty host also sets eventVerifyPending so onActivityShown persists
     * it.
     */
    public void setEventSenderHost(String host) {
        if (host != null) {
            if (!host.equals(eventSenderHost)) {
                eventSenderHost = host;
                eventSenderHostRecordTime = System.currentTimeMillis();
                eventVerifyPending = true;
            }
        }
        if (StringUtils.isEmpty(host)) {
            disableEventVerify();
        } else {
            enableEventVerify();
        }
    }

    private void enableEventVerify() {
        // Both verifiers receive the current host before being enabled, so setEventSenderHost must
        // store the host first.
        EventVerify.inst().setEventVerifyUrl(eventSenderHost);
        EventVerify.inst().setEnable(true);
        EventVerifyHelper.getInstance().setUrl(eventSenderHost);
        EventVerifyHelper.getInstance().setEnabled(true);
    }

    private void disableEventVerify() {
        EventVerify.inst().setEnable(false);
        EventVerifyHelper.getInstance().setUrl(eventSenderHost);
        EventVerifyHelper.getInstance().setEnabled(false);
    }

    @Override
    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Called from handleMsg for MSG_POST_INIT, which onLogSessionStart posts. It does nothing
     * here.
     */
    protected void onPostInit() {
    }

    /**
     * Holds the callback weakly. The list entry does not keep its owner alive, and a collected
     * callback reads as false.
     */
    public static class WeakCallback extends WeakReference<Function0<Boolean>> {
        public WeakCallback(Function0<Boolean> referred) {
            super(referred);
        }

        /**
         * Returns the callback's own result when the referent is alive. purgeExpiredCallbacks
         * treats true as "done, remove me".
         */
        public boolean invokeAndCheck() {
            Function0<Boolean> callback = get();
            if (callback != null) {
                return callback.invoke();
            }
            return false;
        }

        public boolean matchesFunction(Function0<Boolean> callback) {
            return this.get() == callback;
        }
    }

    public static interface Refreshable {
        public void onRefresh();
    }

    /**
     * Holder-class initialisation builds the instance on the first inst() call, and JVM class-init
     * locking makes that thread-safe. In debug builds, creating it outside the main process
     * triggers Logger.throwException.
     */
    private static class InstanceHolder {
        static BaseAppData instance;

        static {
            instance = new UserAgentAppConfig("YOUR_WECHAT_APP_ID");
            if (Logger.debug() && !ProcessUtils.isMainProcess(BaseApplication.getInst().getContext())) {
                Logger.throwException(new RuntimeException("AppData.inst() can not be called in the non-main process."));
            }
        }
    }

    /**
     * Deferred until privacy is confirmed and keeps only a weak context. If that context has been
     * collected, setupAppLog receives null.
     */
    private static class AppLogInitTask implements Function0 {

        private WeakReference<Context> contextRef;

        @Override
        public Object invoke() {
            setupAppLog(contextRef.get());
            return null;
        }

        public void setContext(Context context) {
            this.contextRef = new WeakReference<>(context);
        }
    }
}
