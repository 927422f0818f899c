/*
 * Holds the app-wide settings store, passed to BaseSettings under the name "app_setting", as a
 * lazily built singleton with one public field per setting. addItems creates each item with a key,
 * a default and further arguments, registers it either at top level through addItem or as a
 * sub-item of a NestedItem group such as tv_tech_config, and stores it in the matching field,
 * which is how callers reach the setting. initVideoPlayerItems adds three player groups whose
 * defaults come from device checks in PlayerSettingsProcess. getAllItemDescs walks this class's
 * own fields by reflection and maps each annotated item's key to its @SettingsDesc text. None of
 * the item fields has an initializer, so each stays null until addItems assigns it.
 */
package com.alvabex.android.common.businesslib.common.app.settings;

import android.content.Context;
import android.text.TextUtils;

import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.monitor.LaunchTraceUtils;
import com.alvabex.android.common.businesslib.common.preload.PlayerSettingsProcess;
import com.alvabex.storage.sp.BaseSettings;
import com.alvabex.storage.sp.item.BaseItem;
import com.alvabex.storage.sp.item.IItem;
import com.alvabex.storage.sp.item.IntItem;
import com.alvabex.storage.sp.item.LongItem;
import com.alvabex.storage.sp.item.NestedItem;
import com.alvabex.storage.sp.item.StringItem;
import com.alvabex.storage.sp.item.StringSetItem;
import com.alvabex.storage.sp.util.SettingsDesc;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Final with a private constructor, so the object built in getInstance is the only one; the
 * settings are held by the inherited BaseSettings machinery and reached through the public item
 * fields below.
 */
public final class AppSettings extends BaseSettings {
    /**
     * volatile so that a thread that reads a non-null value through the unlocked check in
     * getInstance also sees a fully constructed object.
     */
    private static volatile AppSettings instance;

    /**
     * Double-checked locking: the outer null check skips the lock once the instance exists, and
     * the inner one stops a second thread from building another. Example: threads A and B both
     * pass the outer check; A takes the lock and builds, then B takes it, finds the field non-null
     * and returns A's object.
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    // Uses the application object from BaseApplication as the context and, as the
                    // only caller of the constructor, always passes false for async.
                    instance = new AppSettings(BaseApplication.getInst(), false);
                }
            }
        }

        return instance;
    }

    /**
     * The name "app_setting" is handed to BaseSettings; other code that reads these keys under
     * that name depends on it staying unchanged.
     */
    private AppSettings(Context context, boolean async) {
        super(context, "app_setting", async);
    }

    @Override
    public List<IItem<?>> getAllItems() {
        // Returns the inherited mItems list itself, not a new list, so a caller that changes it
        // changes the list the base class holds.
        return mItems;
    }

    @Override
    public Map<String, String> getAllItemDescs() {
        // A new map is built on every call; nothing is cached between calls.
        Map<String, String> ret = new HashMap<>();
        try {
            // getDeclaredFields lists only fields declared in AppSettings, private and static ones
            // included, and none inherited from BaseSettings.
            Field[] fields = AppSettings.class.getDeclaredFields();
            if (fields == null) {
                return ret;
            }

            Class<?> itemClass = BaseItem.class;

            for (Field field : fields) {
                // Keeps only fields whose declared type is BaseItem or a subtype of it; the static
                // instance field, typed AppSettings, is dropped here.
                if (!itemClass.isAssignableFrom(field.getType())) {
                    continue;
                }

                // An item without @SettingsDesc, such as hotfixEnabled or forceHttp, never appears
                // in the result even though it is registered.
                if (!field.isAnnotationPresent(SettingsDesc.class)) {
                    continue;
                }

                field.setAccessible(true);
                // Reads the field on this instance; before addItems has assigned it the value is
                // null and the field is skipped.
                BaseItem item = (BaseItem) field.get(this);
                if (item != null) {
                    SettingsDesc desc = field.getAnnotation(SettingsDesc.class);
                    // An empty description adds nothing. If two annotated items report the same
                    // key, put keeps the description of whichever field is visited later, and
                    // getDeclaredFields gives no fixed order; the land and port player groups both
                    // use the sub-item keys enable_os_player, enable_softdecode and enable_h265.
                    if (!TextUtils.isEmpty(desc.value())) {
                        ret.put(item.getKey(), desc.value());
                    }
                }
            }
        } catch (Throwable t) {
            // NO Op
        }

        // Any Throwable thrown in the loop is swallowed by the catch above, so the caller receives
        // the entries gathered up to that point and never an exception.
        return ret;
    }

    /**
     * Registers nothing; every item in this class is created and assigned in addItems.
     */
    @Override
    protected void initItems() {
    }

    /**
     * Top-level item allow_inside_download_manager, default 1, created with true as its third
     * argument like enableUpdateBasePlugin.
     */
    public IntItem allowInsideDownloadManager;
    // Read by the host (TvApplication) by key from this file before the plugin loads.
    public IntItem enableUpdateBasePlugin;
    /**
     * Default 0, and like settingsFetching it is built with false as the third argument, unlike
     * most items in this class.
     */
    public IntItem defaultSettingLoaded;
    // Set while a settings request runs; kept only on the device.
    public IntItem settingsFetching;
    /**
     * Defaults to -1, not 0 or 1, so its starting value differs from both usual flag values.
     */
    public IntItem unifyApiUseragent;

    /**
     * Long item clear_cache_time with default 0, registered directly with addItem.
     */
    public LongItem clearCacheTime;

    /**
     * These four hint fields all default to 0 and are all created with false as the third
     * argument.
     */
    public IntItem lastHintVersion;
    public IntItem hintVersionDelayDays;
    public LongItem lastHintTime;
    public IntItem lastVersionCode;

    /**
     * The pre-download values, together with preDownloadDelaySecond declared further down, are
     * registered side by side in addItems, each with default 0 and true as the third argument.
     */
    public IntItem preDownloadVersion;
    public LongItem preDownloadStartTime;
    public IntItem preDownloadDelayDays;

    /**
     * String item ad_track_url_list, registered at top level.
     */
    public StringItem adTrackUrlList;

    /**
     * Lives in the tv_update_config group with default 1; updateVideoPause shares that group with
     * default 0.
     */
    public IntItem checkChannelEnabled;
    public IntItem updateVideoPause;

    /**
     * Sub-item of tv_tech_config with default 0; the annotation puts it in the getAllItemDescs
     * result.
     */
    @SettingsDesc("是否更改获取网络类型的间隔时间")
    public IntItem networkTypeInterval;

    /**
     * Long item registered next to the other pre-download values rather than near this
     * declaration.
     */
    public LongItem preDownloadDelaySecond;

    /**
     * Top-level item with default 1 and no description, so it is left out of getAllItemDescs.
     */
    public IntItem videoSpBlockEnabled;

    /**
     * String item ab_version registered at top level.
     */
    public StringItem abVersion;

    // 是否禁止启动乐播投屏
    public IntItem disableLelink;

    /**
     * Registered in tv_tech_config with default 1, as is alogEnable.
     */
    @SettingsDesc("是否禁用 Sensor 的能力使用")
    public IntItem sensorDisable;
    
    @SettingsDesc("是否启用ALog")
    public IntItem alogEnable;

    /**
     * Default 0 in tv_tech_config; without an annotation it never shows up in getAllItemDescs.
     */
    public IntItem disallowSecApiCrash;

    /**
     * Default 1, so with no fetched value this item starts switched on.
     */
    @SettingsDesc("是否禁用创维盒子的兜底修复能力")
    public IntItem disableBoxFallbackRepair;

    /**
     * This flag and the three launch_logic items after it all default to 0 in tv_tech_config.
     */
    @SettingsDesc("是否启用启动优化，关闭 APM 的卡顿检测")
    public IntItem launchLogicBlockCheckOpt;

    @SettingsDesc("启动优化延迟启动投屏")
    public IntItem launchLogicLelinkOpt;

    @SettingsDesc("启动优化延迟DRM检测")
    public IntItem launchLogicDrmOpt;

    @SettingsDesc("启动优化异步判断网络类型")
    public IntItem launchLogicNetTypeOpt;

    /**
     * Defaults to 0, while preloadMigrateCreate and removeCacheInterceptor below default to 1.
     */
    @SettingsDesc("是否启用网络提前到宿主的优化")
    public IntItem preloadOnHost;

    @SettingsDesc("是否启用网络提前到 onCreate 阶段")
    public IntItem preloadMigrateCreate;

    @SettingsDesc("缓存结束后是否移出 PreloadNetCacheInterceptor")
    public IntItem removeCacheInterceptor;

    @SettingsDesc("缓存超时等待后是否继续执行网络请求")
    public IntItem retryWhenTimeOut;

    @SettingsDesc("是否启用在宿主侧预加载在首页封面图")
    public IntItem preloadCoverOnHost;

    /**
     * String sub-item whose default is null rather than an empty string, so readers must handle a
     * null value.
     */
    @SettingsDesc("是否启用网络提前到宿主的的参数配置")
    public StringItem preloadUrlParams;

    /**
     * Default 9000L, given as a long literal because this is a LongItem.
     */
    @SettingsDesc("乐播投屏收到消息后 延迟xx 秒启动")
    public LongItem leLinkDelayStart;

    /**
     * Lives in cast_host_config, not tv_tech_config, with default 1.
     */
    @SettingsDesc("延时开启lelink服务")
    public IntItem launchLelinkServiceAfterXsgLaunchFinished;

    /**
     * Registered in cast_host_config with default 1 and setValueSyncMode(1) applied to the new
     * item before it is added.
     */
    @SettingsDesc("投屏相关日志上报开关")
    public IntItem castFrequentlyLogUpload;

    /**
     * Default 1 in tv_tech_config; not annotated, so absent from getAllItemDescs.
     */
    public IntItem hotfixEnabled;

    public IntItem disableAccessibilityEnabled;

    /**
     * Default 1; asyncLoadCronetPlugin and preloadCronetPlugin, set up separately, default to 0.
     */
    public IntItem cronetEnabled;

    public IntItem forceFixActivityDensity;

    public IntItem frescoTrimMemoryEnabled;

    // 启动优化 －－ start

    public IntItem uploadDeviceInfo;
    /**
     * Default 1 in tv_tech_config, next to upload_device_info, which also defaults to 1.
     */
    public IntItem morpheusInitOptEnable;

    /**
     * The five jato items default to 0 except jatoGcblockerDuration, whose default is 5 * 1000 =
     * 5000; all five get setValueSyncMode(1).
     */
    public IntItem jatoLaunchOptEnable;
    public IntItem jatoVmShrinkEnable;
    public IntItem jatoDvmGcblockerEnable;
    public IntItem jatoGcblockerDuration;
    public IntItem jatoNonVerifyEnable;

    /**
     * Default 0 with setValueSyncMode(1) in tv_tech_config.
     */
    public IntItem skipSplashLoading;
    public IntItem asyncInitTtNet;
    public IntItem asyncInitFresco;
    /**
     * This item and appLogWaitDidEnable default to -1 rather than 0.
     */
    public IntItem appClientTestExpEnable;
    public IntItem appLogWaitDidEnable;
    public IntItem useHoraeForAnr;
    /**
     * Default 0, while delayAfterLaunchTaskTime100 defaults to 100.
     */
    public IntItem delayAfterLaunchTaskTime;
    public IntItem delayAfterLaunchTaskTime100;
    /**
     * This item and qualityDelayLaunchFirstDelayTime default to 0 with setValueSyncMode(1).
     */
    public IntItem qualityDelayLaunchOpt;
    public IntItem qualityDelayLaunchFirstDelayTime;
    // Wait in ms before each later idle task, after the first one.
    public IntItem idleTaskDelay;
    /**
     * Default 0 with setValueSyncMode(1); the two quality items after it default to 0 without a
     * sync mode call.
     */
    public IntItem qualityNpthInitOpt;
    public IntItem qualityCrashNotDumpHprofOpt;
    public IntItem qualityNewUserPluginExp;
    /**
     * Default 1 in tv_tech_config.
     */
    public IntItem updateMd5Check;

    /**
     * Both applog items here default to 0 and carry descriptions, so both keys appear in
     * getAllItemDescs.
     */
    @SettingsDesc("pack misc log出现任何exception，是否break do while死循环，从循环中跳出")
    public IntItem applogEnableAbortPackMiscIfException;

    @SettingsDesc("pack misc log出现SQLiteBlobTooBigException，是否扩大cursor window size")
    public IntItem applogEnableExtendCursorIfOverflow;

    /**
     * The four forbid items all default to 0 with setValueSyncMode(1), applied after addSubItem
     * for this one and before it for the other three.
     */
    @SettingsDesc("关闭Apm的LooperMonitor，提升性能")
    public IntItem forbidLooperMonitorV2;

    @SettingsDesc("关闭Apm的PerfMonitorManager相关功能，提升性能")
    public IntItem forbidPerfManagerMonitorV2;

    @SettingsDesc("关闭Apm的存储未采样日志，提升性能")
    public IntItem forbidSaveUnsampleMonitorV2;

    @SettingsDesc("关闭Apm的采集未采样的性能陌路哎，提升性能")
    public IntItem forbidUnsampleCollectV2;

    /**
     * apmConfigLevel and apmConfigSwitch both default to 0 and, unlike the forbid items above
     * them, get no sync mode call.
     */
    @SettingsDesc("Apm 初始化配置的等级")
    public IntItem apmConfigLevel;

    @SettingsDesc("Apm 初始化配置的开关")
    public IntItem apmConfigSwitch;



    // 启动优化 －－ end


    public IntItem launchFinishedInitDelayTime;

    /**
     * Default 1; the user-agent string itself is kept separately in webViewUserAgent.
     */
    public IntItem webViewUserAgentEnable;

    public IntItem appBootPerfMonitorEnable;

    /**
     * Long default 60 * 1000 = 60000, an int product widened to long.
     */
    public LongItem appBootPerfMonitorTime;

    /**
     * Default 1 with setValueSyncMode(1) applied to the result of addSubItem, then cast back to
     * IntItem.
     */
    public IntItem enterPluginViaResult;

    public IntItem copyPluginViaRenameTo;

    /**
     * Default 60 * 1000 = 60000, which fits in the int range of an IntItem.
     */
    public IntItem activityLeakTime;

    public IntItem fixActivityLeak;

    /**
     * Default 1000 * 90 = 90000, computed as an int and widened to long.
     */
    public LongItem compDexOatDelayTime;

    /**
     * Default 1000 * 3 = 3000, widened to long.
     */
    public LongItem pluginSettingUpdateDelayTime;

    /**
     * Lives in intercept_host_config with default 1.
     */
    public IntItem interceptCdnHost;

    public IntItem splashMainMerge;

    public IntItem appLogOptEnable;

    public IntItem lightMiraEnable;

    public IntItem mergeDexEnable;

    public IntItem blockLogicOpt;

    public IntItem fastTraceEnabled;

    public IntItem plutoLoadOptEnabled;

    public IntItem plutoTimeoutWaitOptEnabled;

    /**
     * Default 1, while disableArtClassVerifyEnabled defaults to 0; both use setValueSyncMode(1).
     */
    public IntItem disableClassVerifyEnabled;

    public IntItem disableArtClassVerifyEnabled;

    public IntItem asyncLoadTvPlugin;

    /**
     * Default 1000 * 60 = 60000.
     */
    public IntItem ottRepairDelayTime;

    public IntItem mediaCodecCrashTryFixEnabled;

    public IntItem skpaintCrashTryFixEnabled;

    public IntItem fixLoadDexGc4CrashEnabled;

    /**
     * Default 100.
     */
    public IntItem skpaintListCacheLength;

    public IntItem asyncInstallInternalPlugin;

    public IntItem optMiraLoadClass;

    public IntItem optPluginFindClass;

    public IntItem optMiraInvokePath;

    /**
     * This item, skipCheckPluginAbi and promoteImportantThread all default to 1 with
     * setValueSyncMode(1).
     */
    public IntItem skipCheckInternalPluginSign;

    public IntItem skipCheckPluginAbi;

    public IntItem promoteImportantThread;

    public IntItem asyncLoadCronetPlugin;

    public IntItem preInitVision;

    @SettingsDesc("VisionTracePlugin 的配置")
    public StringItem visionTraceConfig;

    @SettingsDesc("是否启用ToastCompat")
    public IntItem toastCompat;

    @SettingsDesc("是否启用ToastFix")
    public IntItem toastFix;

    @SettingsDesc("是否打开Applog的alog日志打印")
    public IntItem enableApplogPrintAlog;

    @SettingsDesc("是否在开启低优任务优化")
    public IntItem lowPriorityOpt;

    @SettingsDesc("Did重复问题修复开关控制是否打开")
    public IntItem didFix;

    /**
     * Default is a new empty HashSet created for this item alone, so no two set items share one
     * default object.
     */
    @SettingsDesc("异常mac地址黑名单")
    public StringSetItem errorMacBlackSet;

    @SettingsDesc("Did特征值黑名单")
    public StringSetItem blackTraitSet;

    @SettingsDesc("强制清洗Did")
    public IntItem forceRefreshDid;

    @SettingsDesc("旋转屏适配debug默认关闭")
    public IntItem debugScreenSensor;

    /**
     * In intercept_host_config with its own new empty HashSet as default.
     */
    @SettingsDesc("域名替换白名单")
    public StringSetItem appHostMapping;

    /**
     * Default 3, in the unit the description names.
     */
    @SettingsDesc("更新http降级标记位时间间隔，单位s")
    public IntItem checkHttpDownGradeTimeGap;

    @SettingsDesc("修复impression埋点重复上报的问题")
    public IntItem fixImpressionDuplicate;

    @SettingsDesc("直播场景屏蔽api上报")
    public IntItem liveBlockApiMonitor;

    @SettingsDesc("短视频开启的ConfigDash(宿主)")
    public IntItem shortVideoCanConfigDash;

    @SettingsDesc("横版视频适配系统播放器(宿主)")
    public IntItem landvideoEnableOsPlayer;

    @SettingsDesc("横版视频适配软解(宿主)")
    public IntItem landvideoEnableSoftdecode;

    @SettingsDesc("横版视频适配H265(宿主)")
    public IntItem landvideoEnableH265;

    @SettingsDesc("横版视频适配4k(宿主)")
    public IntItem landvideoEnable4k30fps;

    @SettingsDesc("竖版视频适配软解(宿主)")
    public IntItem portvideoEnableSoftdecode;

    @SettingsDesc("竖版视频适配H265(宿主)")
    public IntItem portvideoEnableH265;

    @SettingsDesc("长视频开启HLS(宿主)")
    public IntItem longVideoHlsEnable;

    @SettingsDesc("短视频开启HLS(宿主)")
    public IntItem shortVideoHlsEnable;

    @SettingsDesc("长视频开启ConfigDash(宿主)")
    public IntItem longVideoCanConfigDash;

    @SettingsDesc("长视频cdn类型开关(宿主)")
    public IntItem videoDataloaderLongCdnType;

    /**
     * Default 1, while the long and small CDN type items default to 0.
     */
    @SettingsDesc("中视频cdn类型开关 0表示cdn 1星域pcdn 2自研pcdn(宿主)")
    public IntItem videoDataloaderCdnType;

    @SettingsDesc("短视频cdn类型开关(宿主)")
    public IntItem videoDataloaderSmallCdnType;

    /**
     * forceHttp and forceHttps both default to 0 in intercept_host_config; only forceHttps is
     * annotated.
     */
    public IntItem forceHttp;

    @SettingsDesc("强制使用https，安全合规需求，优先级高于http")
    public IntItem forceHttps;

    /**
     * Top-level string item with false as its third argument.
     */
    public StringItem webViewUserAgent;

    public LongItem lastRemoveDumpTime;
    public IntItem settingsFallbackHttp;

    public IntItem godzillaEnabled;
    public IntItem ttnetTncEnable;

    @SettingsDesc("是否展示图片大小信息")
    public IntItem imageDebugInfoEnable;

    @SettingsDesc("是否使用自定义CacheKeyFactory")
    public IntItem imageCacheKeyEnable;

    /**
     * Defaults to -1, and like shouldDownToHttp it takes false as the third argument.
     */
    public LongItem requestServerTime;
    public IntItem shouldDownToHttp;

    public IntItem qualitySettingsAsync;

    /**
     * Default 1; the two delay items after it default to 10 * 1000 = 10000 and 60 * 1000 = 60000.
     */
    @SettingsDesc("插件下载调度优化")
    public IntItem qualityPluginDispatcherOpt;
    public LongItem qualityPluginDownloadDelay;
    public LongItem qualityPluginPriorityDelay;
    public IntItem qualityIpcOpt;

    @SettingsDesc("是否提前注入Cronet插件")
    public IntItem preloadCronetPlugin;

    @SettingsDesc("是否提前初始化TTNet")
    public IntItem preloadTtnetEnable;

    @SettingsDesc("是否使用TTNet预连接默认配置")
    public IntItem useDefaultTncConfig;

    /**
     * Gets setValueSyncMode(0) explicitly, as do the next four tv_tech_config items it is grouped
     * with.
     */
    @SettingsDesc("图片磁盘缓存位置,默认内置存储")
    public IntItem imageDiskCacheSd;

    @SettingsDesc("内置插件下载成功上报开关,默认打开")
    public IntItem uploadPluginDownload;

    @SettingsDesc("基础库插件安装后，触发内置的业务插件安装，默认打开")
    public IntItem installTvPluginInBasePlugin;

    @SettingsDesc("是否优化 ttnet 请求池")
    public IntItem ttnetThreadsOpt;

    @SettingsDesc("是否优化 Fresco 缓存池")
    public IntItem frescoConfigOpt;

    @SettingsDesc("URLConnection是否启用域名替换")
    public IntItem enableUrlReplaceHost;

    @SettingsDesc("是否在宿主侧尝试做 OpenApi 的强插处理")
    public IntItem enableOpenApi;

    /**
     * Default comes from PlayerSettingsProcess.isHg680Device, evaluated on the running device.
     */
    @SettingsDesc("竖版视频适配开关(宿主)")
    public IntItem portvideoEnableOsPlayer;

    /**
     * String sub-item of video_player_config with a null default.
     */
    @SettingsDesc("视频播放扩展参数(宿主)")
    public StringItem videoPlayerConfigExtraAppend;

    @SettingsDesc("视频播放参数(宿主)")
    public IntItem videoPlayerParamsMode;

    /**
     * Registers three NestedItem groups, video_player_config, landvideo_player_adapt_config and
     * portvideo_player_adapt_config, and assigns each sub-item to its field; it is only called
     * from addItems.
     */
    private void initVideoPlayerItems() {
        // video
        NestedItem videoPlayerConfig = addItem(new NestedItem("video_player_config"));
        // Defaults here are fixed values, unlike the two device-dependent groups below.
        videoPlayerConfigExtraAppend = videoPlayerConfig.addSubItem(new StringItem("video_player_config_extra_append", null, true, 23));
        videoPlayerParamsMode = videoPlayerConfig.addSubItem(new IntItem("video_player_params_mode", 0, true, 28));
        shortVideoCanConfigDash = videoPlayerConfig.addSubItem(new IntItem("short_video_can_config_dash", 0, true, 22));
        // The long-video dash and HLS items default to 1, their short-video counterparts to 0.
        longVideoCanConfigDash = videoPlayerConfig.addSubItem(new IntItem("long_video_can_config_dash", 1, true, 22));
        shortVideoHlsEnable = videoPlayerConfig.addSubItem(new IntItem("short_video_hls_enable", 0, true, 24));
        longVideoHlsEnable = videoPlayerConfig.addSubItem(new IntItem("long_video_hls_enable", 1, true, 24));
        videoDataloaderLongCdnType = videoPlayerConfig.addSubItem(new IntItem("video_dataloader_long_cdn_type", 0, true, 23));
        videoDataloaderSmallCdnType = videoPlayerConfig.addSubItem(new IntItem("video_dataloader_small_cdn_type", 0, true, 23));
        videoDataloaderCdnType = videoPlayerConfig.addSubItem(new IntItem("video_dataloader_cdn_type", 1, true, 23));

        NestedItem landVideoitem = addItem(new NestedItem("landvideo_player_adapt_config"));
        // Each default here is the result of a PlayerSettingsProcess device check made when this
        // line runs, so different devices start from different defaults.
        landvideoEnableOsPlayer = landVideoitem.addSubItem(new IntItem("enable_os_player", PlayerSettingsProcess.isLegacyBoxDevice(), true, 24));
        landvideoEnableSoftdecode = landVideoitem.addSubItem(new IntItem("enable_softdecode", PlayerSettingsProcess.isXgimiDevice(), true, 24));
        landvideoEnableH265 = landVideoitem.addSubItem(new IntItem("enable_h265", PlayerSettingsProcess.isMagicBoxDevice(), true, 28));
        landvideoEnable4k30fps = landVideoitem.addSubItem(new IntItem("enable_4k_30fps", PlayerSettingsProcess.isMiBoxDevice(), true, 24));

        NestedItem portVideoitem = addItem(new NestedItem("portvideo_player_adapt_config"));
        // The port group reuses sub-item keys from the land group; each field is still its own
        // item, registered under a different NestedItem.
        portvideoEnableOsPlayer = portVideoitem.addSubItem(new IntItem("enable_os_player", PlayerSettingsProcess.isHg680Device(), true, 24));
        portvideoEnableSoftdecode = portVideoitem.addSubItem(new IntItem("enable_softdecode", PlayerSettingsProcess.isXgimiOrTclDevice(), true, 24));
        portvideoEnableH265 = portVideoitem.addSubItem(new IntItem("enable_h265", PlayerSettingsProcess.isTvModelDevice(), true, 24));
    }

    /**
     * Creates every item, registers it at top level with addItem or inside a group with
     * addSubItem, and stores it in its field; a field not assigned here stays null and
     * getAllItemDescs skips it.
     */
    @Override
    protected void addItems() {
        // Opens a launch-trace span; the endSpan call at the end of this method uses the same two
        // names, so the whole registration is timed as one period.
        LaunchTraceUtils.startSpan("START_UP", "period_plugin_settings");

        allowInsideDownloadManager = addItem(new IntItem("allow_inside_download_manager", 1, true, 1));
        enableUpdateBasePlugin = addItem(new IntItem("enable_update_base_plugin", 1, true, 1));

        defaultSettingLoaded = addItem(new IntItem("default_setting_loaded", 0, false, 1));
        settingsFetching = addItem(new IntItem("settings_fetching", 0, false, 1));
        unifyApiUseragent = addItem(new IntItem("unify_api_useragent", -1, false, 1));

        clearCacheTime = addItem(new LongItem("clear_cache_time", 0, false, 1));

        lastHintVersion = addItem(new IntItem("last_hint_version", 0, false, 1));
        hintVersionDelayDays = addItem(new IntItem("hint_version_delay_days", 0, false, 1));
        lastHintTime = addItem(new LongItem("last_hint_time", 0, false, 1));
        lastVersionCode = addItem(new IntItem("last_version_code", 0, false, 1));

        preDownloadVersion = addItem(new IntItem("pre_download_version", 0, true, 1));
        preDownloadStartTime = addItem(new LongItem("pre_download_start_time", 0, true, 1));
        preDownloadDelayDays = addItem(new IntItem("pre_download_delay_days", 0, true, 1));
        preDownloadDelaySecond = addItem(new LongItem("pre_download_delay_second", 0, true, 1));

        adTrackUrlList = addItem(new StringItem("ad_track_url_list", "", true, 1));

        videoSpBlockEnabled = addItem(new IntItem("video_sp_block_enabled", 1, true, 3));

        abVersion = addItem(new StringItem("ab_version", "", true, 1));

        // Top-level group whose two sub-items are assigned right after it is added.
        NestedItem tvUpdateConfig = addItem(new NestedItem("tv_update_config"));

        updateVideoPause = tvUpdateConfig.addSubItem(new IntItem("update_video_pause", 0, true, 40));
        checkChannelEnabled = tvUpdateConfig.addSubItem(new IntItem("check_channel_enabled", 1, true, 40));

        // techConfig
        NestedItem techConfig = addItem(new NestedItem("tv_tech_config"));
        // setValueSyncMode is called on the new item before addSubItem here, while qualityIpcOpt
        // calls it on addSubItem's result and casts back to IntItem.
        qualitySettingsAsync = techConfig.addSubItem(new IntItem("quality_settings_async", 0, true, 38).setValueSyncMode(1));
        qualityPluginDispatcherOpt = techConfig.addSubItem(new IntItem("quality_plugin_dispatcher_opt", 1, true, 38).setValueSyncMode(1));
        // 10 * 1000 = 10000 is an int product widened to the long default.
        qualityPluginDownloadDelay = techConfig.addSubItem(new LongItem("quality_plugin_download_delay", 10 * 1000, true, 38).setValueSyncMode(1));
        qualityPluginPriorityDelay = techConfig.addSubItem(new LongItem("quality_plugin_priority_delay", 60 * 1000, true, 38).setValueSyncMode(1));
        qualityIpcOpt = (IntItem) techConfig.addSubItem(new IntItem("quality_ipc_opt", 0, true, 38)).setValueSyncMode(1);
        toastCompat = techConfig.addSubItem(new IntItem("toast_compat", 1, true, 28));
        toastFix = techConfig.addSubItem(new IntItem("toast_fix", 0, true, 28));
        enableApplogPrintAlog = techConfig.addSubItem(new IntItem("enable_applog_print_alog", 0, true, 37));
        sensorDisable = techConfig.addSubItem(new IntItem("sensor_disable", 1, true, 28));
        alogEnable = techConfig.addSubItem(new IntItem("alog_enable", 1, true, 28));
        disableBoxFallbackRepair = techConfig.addSubItem(new IntItem("disable_box_fallback_repair", 1, true, 28));
        launchLogicBlockCheckOpt = techConfig.addSubItem(new IntItem("launch_logic_block_check_opt", 0, true, 28));
        launchLogicDrmOpt = techConfig.addSubItem(new IntItem("launch_logic_drm_opt", 0, true, 28));
        launchLogicLelinkOpt = techConfig.addSubItem(new IntItem("launch_logic_lelink_opt", 0, true, 28));
        launchLogicNetTypeOpt = techConfig.addSubItem(new IntItem("launch_logic_net_type_opt", 0, true, 28));
        preloadOnHost = techConfig.addSubItem(new IntItem("preload_on_host", 0, true, 28));
        preloadMigrateCreate = techConfig.addSubItem(new IntItem("preload_migrate_create", 1, true, 28));
        removeCacheInterceptor = techConfig.addSubItem(new IntItem("remove_cache_interceptor", 1, true, 28));
        retryWhenTimeOut = techConfig.addSubItem(new IntItem("retry_when_time_out", 0, true, 28));
        preloadCoverOnHost = techConfig.addSubItem(new IntItem("preload_cover_on_host", 0, true, 28));
        preloadUrlParams = techConfig.addSubItem(new StringItem("preload_url_params", null, true, 28));
        // 9000L default; the annotation describing a seconds value is the item's only description.
        leLinkDelayStart = techConfig.addSubItem(new LongItem("leLink_delay_start", 9000L, true, 28));

        networkTypeInterval = techConfig.addSubItem(new IntItem("network_type_interval", 0, true, 28));

        hotfixEnabled = techConfig.addSubItem(new IntItem("hotfix_enabled", 1, true, 6));
        disableAccessibilityEnabled = techConfig.addSubItem(new IntItem("disable_accessibility_enabled", 1, true, 22));
        cronetEnabled = techConfig.addSubItem(new IntItem("cronet_enabled", 1, true, 23));
        forceFixActivityDensity = techConfig.addSubItem(new IntItem("force_fix_activity_density", 0, true, 22));
        // 1000 * 90 = 90000 as the long default.
        compDexOatDelayTime = techConfig.addSubItem(new LongItem("comp_dex_oat_delay_time", 1000 * 90, true, 22));
        pluginSettingUpdateDelayTime = techConfig.addSubItem(new LongItem("plugin_setting_update_delay_time", 1000 * 3, true, 20));

        frescoTrimMemoryEnabled = techConfig.addSubItem(new IntItem("fresco_trim_memory_enabled", 1, true, 22));
        // 60 * 1000 = 60000 as the default.
        activityLeakTime = techConfig.addSubItem(new IntItem("activity_leak_time", 60 * 1000, true, 22));
        fixActivityLeak = techConfig.addSubItem(new IntItem("fix_activity_leak", 1, true, 22));

        webViewUserAgentEnable = techConfig.addSubItem(new IntItem("web_view_user_agent_enable", 1, true, 22));

        appBootPerfMonitorEnable = techConfig.addSubItem(new IntItem("app_boot_perf_monitor_enable", 1, true, 22));
        appBootPerfMonitorTime = techConfig.addSubItem(new LongItem("app_boot_perf_monitor_time", 60 * 1000, true, 22));

        enterPluginViaResult = (IntItem) techConfig.addSubItem(new IntItem("enter_plugin_via_result", 1, true, 22)).setValueSyncMode(1);
        copyPluginViaRenameTo = techConfig.addSubItem(new IntItem("copy_plugin_via_rename_to", 1, true, 22));
        disableClassVerifyEnabled = (IntItem) techConfig.addSubItem(new IntItem("disable_class_verify_enabled", 1, true, 22)).setValueSyncMode(1);
        disableArtClassVerifyEnabled = (IntItem) techConfig.addSubItem(new IntItem("disable_art_class_verify_enabled", 0, true, 22)).setValueSyncMode(1);

        asyncLoadTvPlugin = (IntItem) techConfig.addSubItem(new IntItem("async_load_tv_plugin", 1, true, 22)).setValueSyncMode(1);
        ottRepairDelayTime = techConfig.addSubItem(new IntItem("ott_repair_delay_time", 1000 * 60, true, 22));

        mediaCodecCrashTryFixEnabled = techConfig.addSubItem(new IntItem("media_codec_crash_try_fix_enabled", 1, true, 23));
        skpaintCrashTryFixEnabled = techConfig.addSubItem(new IntItem("skpaint_crash_try_fix_enabled", 1, true, 22));
        fixLoadDexGc4CrashEnabled = techConfig.addSubItem(new IntItem("fix_load_dex_gc4_crash_enabled", 0, true, 34));
        skpaintListCacheLength = techConfig.addSubItem(new IntItem("skpaint_list_cache_length", 100, true, 22));
        asyncLoadCronetPlugin = techConfig.addSubItem(new IntItem("async_load_cronet_plugin", 0, true, 22));
        launchFinishedInitDelayTime = techConfig.addSubItem(new IntItem("launch_finished_init_delay_time", 0, true, 22));
        optPluginFindClass = techConfig.addSubItem(new IntItem("opt_plugin_find_class", 1, true, 22));
        asyncInstallInternalPlugin = techConfig.addSubItem(new IntItem("async_install_internal_plugin", 1, true, 22));
        skipCheckInternalPluginSign = (IntItem) techConfig.addSubItem(new IntItem("skip_check_internal_plugin_sign", 1, true, 30)).setValueSyncMode(1);
        skipCheckPluginAbi = (IntItem) techConfig.addSubItem(new IntItem("skip_check_plugin_abi", 1, true, 30)).setValueSyncMode(1);
        promoteImportantThread = (IntItem) techConfig.addSubItem(new IntItem("promote_important_thread", 1, true, 30)).setValueSyncMode(1);
        optMiraLoadClass = techConfig.addSubItem(new IntItem("opt_mira_load_class", 1, true, 22));
        optMiraInvokePath = techConfig.addSubItem(new IntItem("opt_mira_invoke_path", 1, true, 22));

        uploadDeviceInfo = techConfig.addSubItem(new IntItem("upload_device_info", 1, true, 22));
        morpheusInitOptEnable = techConfig.addSubItem(new IntItem("morpheus_init_opt_enable", 1, true, 22));

        jatoLaunchOptEnable = (IntItem) techConfig.addSubItem(new IntItem("jato_launch_opt_enable", 0, true, 30)).setValueSyncMode(1);
        jatoVmShrinkEnable = (IntItem) techConfig.addSubItem(new IntItem("jato_vm_shrink_enable", 0, true, 30)).setValueSyncMode(1);
        jatoDvmGcblockerEnable = (IntItem) techConfig.addSubItem(new IntItem("jato_dvm_gcblocker_enable", 0, true, 30)).setValueSyncMode(1);
        // 5 * 1000 = 5000 as the default.
        jatoGcblockerDuration = (IntItem) techConfig.addSubItem(new IntItem("jato_gcblocker_duration", 5 * 1000, true, 30)).setValueSyncMode(1);
        jatoNonVerifyEnable = (IntItem) techConfig.addSubItem(new IntItem("jato_non_verify_enable", 0, true, 30)).setValueSyncMode(1);

        asyncInitTtNet = techConfig.addSubItem(new IntItem("async_init_tt_net", 0, true, 25));
        asyncInitFresco = (IntItem) techConfig.addSubItem(new IntItem("async_init_fresco", 0, true, 25)).setValueSyncMode(1);

        // Both items here start at -1, not 0.
        appClientTestExpEnable = techConfig.addSubItem(new IntItem("app_client_test_exp_enable", -1, true, 16));
        appLogWaitDidEnable = techConfig.addSubItem(new IntItem("app_log_wait_did_enable", -1, true, 16));

        splashMainMerge = (IntItem) techConfig.addSubItem(new IntItem("splash_main_merge", 0, true, 22)).setValueSyncMode(1);

        // Takes false as the third argument, unlike its tv_tech_config neighbours.
        imageDebugInfoEnable = (IntItem) techConfig.addSubItem(new IntItem("image_debug_info_enable", 0, false, 16)).setValueSyncMode(1);
        imageCacheKeyEnable = techConfig.addSubItem(new IntItem("image_cache_key_enable", 1, true, 23));

        appLogOptEnable = (IntItem) techConfig.addSubItem(new IntItem("app_log_opt_enable", 0, true, 22)).setValueSyncMode(1);

        lightMiraEnable = (IntItem) techConfig.addSubItem(new IntItem("light_mira_enable", 0, true, 27)).setValueSyncMode(1);

        mergeDexEnable = (IntItem) techConfig.addSubItem(new IntItem("merge_dex_enable", 0, true, 27)).setValueSyncMode(1);

        blockLogicOpt = techConfig.addSubItem(new IntItem("block_logic_opt", 0, true, 22));

        fastTraceEnabled = (IntItem) techConfig.addSubItem(new IntItem("fast_trace_enabled", 0, true, 29)).setValueSyncMode(1);

        skipSplashLoading = (IntItem) techConfig.addSubItem(new IntItem("skip_splash_loading", 0, true, 30)).setValueSyncMode(1);

        preloadCronetPlugin = techConfig.addSubItem(new IntItem("preload_cronet_plugin", 0, true, 31));

        preloadTtnetEnable = techConfig.addSubItem(new IntItem("preload_ttnet_enable", 0, true, 31));

        useDefaultTncConfig = techConfig.addSubItem(new IntItem("use_default_tnc_config", 0, true, 31));

        plutoLoadOptEnabled = (IntItem) techConfig.addSubItem(new IntItem("pluto_load_opt_enabled", 0, true, 32)).setValueSyncMode(1);
        plutoTimeoutWaitOptEnabled = (IntItem) techConfig.addSubItem(new IntItem("pluto_timeout_wait_opt_enabled", 0, true, 32)).setValueSyncMode(1);

        // This item and the four after it call setValueSyncMode(0) explicitly instead of 1.
        imageDiskCacheSd = (IntItem) techConfig.addSubItem(new IntItem("image_disk_cache_sd", 0, true, 33)).setValueSyncMode(0);
        uploadPluginDownload = (IntItem) techConfig.addSubItem(new IntItem("upload_plugin_download", 1, true, 33)).setValueSyncMode(0);
        installTvPluginInBasePlugin = (IntItem) techConfig.addSubItem(new IntItem("install_tv_plugin_in_base_plugin", 1, true, 35)).setValueSyncMode(0);

        ttnetThreadsOpt = (IntItem) techConfig.addSubItem(new IntItem("ttnet_threads_opt", 0, true, 33)).setValueSyncMode(0);
        frescoConfigOpt = (IntItem) techConfig.addSubItem(new IntItem("fresco_config_opt", 0, true, 33)).setValueSyncMode(0);

        enableOpenApi = techConfig.addSubItem(new IntItem("enable_open_api", 1, true, 28));
        lowPriorityOpt = techConfig.addSubItem(new IntItem("low_priority_opt", 0, true, 28));
        disableLelink = techConfig.addSubItem(new IntItem("disable_lelink", 0, true, 24));

        preInitVision = techConfig.addSubItem(new IntItem("pre_init_vision", 0, true, 34));
        visionTraceConfig = techConfig.addSubItem(new StringItem("vision_trace_config", null, true, 34));
        useHoraeForAnr = techConfig.addSubItem(new IntItem("use_horae_for_anr", 0, true, 34));
        disallowSecApiCrash = techConfig.addSubItem(new IntItem("disallow_sec_api_crash", 0, true, 34));
        delayAfterLaunchTaskTime = techConfig.addSubItem(new IntItem("delay_after_launch_task_time", 0, true, 34));
        // Default 100, while delayAfterLaunchTaskTime just above defaults to 0.
        delayAfterLaunchTaskTime100 = techConfig.addSubItem(new IntItem("delay_after_launch_task_time_100", 100, true, 34));

        qualityDelayLaunchOpt = (IntItem) techConfig.addSubItem(new IntItem("quality_delay_launch_opt", 0, true, 38)).setValueSyncMode(1);
        qualityDelayLaunchFirstDelayTime = (IntItem) techConfig.addSubItem(new IntItem("quality_delay_launch_firstDelayTime", 0, true, 38)).setValueSyncMode(1);
        idleTaskDelay = techConfig.addSubItem(new IntItem("idle_task_delay", 0, true, 38).setValueSyncMode(1));
        qualityNpthInitOpt = (IntItem) techConfig.addSubItem(new IntItem("quality_npth_init_opt", 0, true, 38)).setValueSyncMode(1);

        qualityCrashNotDumpHprofOpt = techConfig.addSubItem(new IntItem("quality_crash_not_dump_hprof_opt", 0, true, 38));
        qualityNewUserPluginExp = techConfig.addSubItem(new IntItem("quality_new_user_plugin_exp", 0, true, 38));
        updateMd5Check = techConfig.addSubItem(new IntItem("update_md5_check", 1, true, 20));

        enableUrlReplaceHost = (IntItem) techConfig.addSubItem(new IntItem("enable_url_replace_host", 1, true, 36)).setValueSyncMode(0);

        applogEnableAbortPackMiscIfException = techConfig.addSubItem(new IntItem("applog_enable_abort_pack_misc_if_exception", 0, true, 37));
        applogEnableExtendCursorIfOverflow = techConfig.addSubItem(new IntItem("applog_enable_extend_cursor_if_overflow", 0, true, 37));

        forbidLooperMonitorV2 = (IntItem) techConfig.addSubItem(new IntItem("forbid_looper_monitor_v2", 0, true, 38)).setValueSyncMode(1);
        forbidPerfManagerMonitorV2 = techConfig.addSubItem(new IntItem("forbid_perf_manager_monitor_v2", 0, true, 38).setValueSyncMode(1));
        forbidSaveUnsampleMonitorV2 = techConfig.addSubItem(new IntItem("forbid_save_unsample_monitor_v2", 0, true, 38).setValueSyncMode(1));
        forbidUnsampleCollectV2 = techConfig.addSubItem(new IntItem("forbid_unsample_collect_v2", 0, true, 38).setValueSyncMode(1));
        apmConfigLevel = techConfig.addSubItem(new IntItem("apm_config_level", 0, true, 38));
        apmConfigSwitch = techConfig.addSubItem(new IntItem("apm_config_switch", 0, true, 38));

        // Group holding the host-interception items, each assigned right after the group is added.
        NestedItem interceptHostConfig = addItem(new NestedItem("intercept_host_config"));
        interceptCdnHost = interceptHostConfig.addSubItem(new IntItem("intercept_cdn_host", 1, true, 20));
        forceHttp = interceptHostConfig.addSubItem(new IntItem("force_http", 0, true, 20));
        forceHttps = interceptHostConfig.addSubItem(new IntItem("force_https", 0, true, 38));
        // Each StringSetItem gets a new HashSet of its own as its default.
        appHostMapping = interceptHostConfig.addSubItem(new StringSetItem("app_host_mapping", new HashSet<String>(), true, 20));
        checkHttpDownGradeTimeGap = interceptHostConfig.addSubItem(new IntItem("check_http_down_grade_time_gap", 3, true, 26));


        // Top-level item with an empty default and false as its third argument.
        webViewUserAgent = addItem(new StringItem("web_view_user_agent", "", false, 22));

        lastRemoveDumpTime = addItem(new LongItem("last_remove_dump_time", 0, false, 22));

        godzillaEnabled = addItem(new IntItem("godzilla_enabled", 0, true, 23));
        ttnetTncEnable = addItem(new IntItem("ttnet_tnc_enable", 0, true, 23));
        settingsFallbackHttp = addItem(new IntItem("settings_fallback_http", 0, false, 20));


        // Long default -1 rather than 0.
        requestServerTime = addItem(new LongItem("request_server_time", -1, false, 26));
        shouldDownToHttp = addItem(new IntItem("should_down_to_http", 0, false, 26));

        // Called here, so the three player groups are registered after the top-level items above
        // and before device_register.
        initVideoPlayerItems();

        // device_register

        NestedItem deviceRegister = addItem(new NestedItem("device_register"));
        // Sub-items of the device_register group; didFix defaults to 1 and forceRefreshDid to 0.
        didFix = deviceRegister.addSubItem(new IntItem("did_fix", 1, true, 37));
        // Both black-list sets start as separate new empty HashSets.
        errorMacBlackSet = deviceRegister.addSubItem(new StringSetItem("error_mac_black_set", new HashSet<String>(), true, 37));
        blackTraitSet = deviceRegister.addSubItem(new StringSetItem("black_trait_set", new HashSet<String>(), true, 37));
        forceRefreshDid = deviceRegister.addSubItem(new IntItem("force_refresh_did", 0, true, 20));


        // cast_host_config

        NestedItem castHostConfig = addItem(new NestedItem("cast_host_config"));
        // Sub-items of cast_host_config; both default to 1.
        launchLelinkServiceAfterXsgLaunchFinished = castHostConfig.addSubItem(new IntItem("launch_lelink_service_after_xsg_launch_finished", 1, true, 39));
        castFrequentlyLogUpload = castHostConfig.addSubItem(new IntItem("cast_frequently_log_upload", 1, true, 39).setValueSyncMode(1));

        // Top-level item with default 0, outside any group even though it is annotated.
        debugScreenSensor = addItem(new IntItem("debug_screen_sensor", 0, true, 38));

        // app_log_config
        NestedItem appLogConfig = addItem(new NestedItem("app_log_config"));
        // Sub-items of app_log_config; both default to 1.
        fixImpressionDuplicate = appLogConfig.addSubItem(new IntItem("fix_impression_duplicate", 1, true, 23));
        liveBlockApiMonitor = appLogConfig.addSubItem(new IntItem("live_block_api_monitor", 1, true, 41));

        // Closes the span opened at the start of this method with the same two names.
        LaunchTraceUtils.endSpan("START_UP", "period_plugin_settings");
    }
}
