/*
 * Startup driver built on BaseAppLauncher. onInitBase runs in every process: it loads dev config,
 * initializes the AppBootstrap singleton and, unless settings move it to the host's onCreate, the
 * network stack, then registers lifecycle callbacks. Main-process init runs a fixed sequence of
 * bootstrap stages, app-log setup, cache and crash setup, module init and monitors. It ends by
 * chaining a delayed task, a delayed post and an idle handler that schedule later work: the vision
 * plugin, crash repairs, hardware reports, and DRM and lelink loading. Many branches depend on
 * AppSettings flags, and onAppQuit tears parts of this down.
 */
package com.alvabex.android.common.businesslib.common.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.webkit.CookieSyncManager;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.concurrent.ThreadPlus;
import com.bytedance.crash.CrashType;
import com.bytedance.crash.Npth;
import com.bytedance.mira.Mira;
import com.bytedance.module.container.AppServiceManager;
import com.bytedance.ttnet.utils.RetrofitUtils;
import com.alvabex.android.common.businesslib.BusinessInit;
import com.alvabex.android.common.businesslib.common.app.vision.VisionPluginLoader;
import com.alvabex.android.common.businesslib.common.app.device.MetaSecHelper;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.misc.ConnectionUtils;
import com.alvabex.android.common.businesslib.common.misc.DevConfig;
import com.alvabex.android.common.businesslib.common.misc.UserAgent;
import com.alvabex.android.common.businesslib.common.monitor.PageLaunchMonitor;
import com.alvabex.android.common.businesslib.common.monitor.StartupMonitor;
import com.alvabex.android.common.businesslib.common.network.XGCronetDependAdapter;
import com.alvabex.android.common.businesslib.common.preload.HomeDataPreloader;
import com.alvabex.android.common.businesslib.legacy.cache.AppCacheManager;
import com.alvabex.android.common.commonbase.ActivityTracker;
import com.alvabex.android.common.commonbase.hooks.BackgroundHandler;
import com.alvabex.android.common.commonbase.hooks.DelegatingRunnable;
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;
import com.alvabex.android.tv.hostbase.service.update.IUpdateHelper;
import com.alvabex.android.tv.hostbase.service.update.IUpdateService;
import com.alvabex.storage.file.FileUtils;
import com.ss.android.common.applog.NetUtil;
import com.ss.android.common.util.ToolUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public abstract class CommonLaunchService extends BaseAppLauncher {
    /**
     * Singleton fetched once at construction; every bootstrap stage below goes through it.
     */
    private final AppBootstrap bootHelper;

    public CommonLaunchService() {
        bootHelper = AppBootstrap.getInstance();
    }

    private void initCacheAndCrash() {
        // The cache install has its own try, so its IOException does not skip the rest. An
        // exception from any later step silently skips the steps after it.
        try {
            try {
                // Capacity is 10 * 1024 * 1024 = 10,485,760 bytes (10 MiB), under the app's cache
                // directory.
                HttpCacheInstaller.install(new File(ToolUtils.getCacheDirPath(BaseApplication.getInst()), "ss-http-cache-v2"), 10 * 1024 * 1024);
            } catch (IOException e) {
                Logger.d("CommonLaunchService", "http cache install failed: " + e);
            }
            // The "dumps" directory under the cache dir is both handed on as an absolute path and
            // deleted on the schedule below.
            File dumpFile = new File(BaseApplication.getInst().getCacheDir()
                    + File.separator + "dumps");
            com.monitor.cloudmessage.a_2.a(BaseApplication.getInst());
            com.monitor.cloudmessage.a_2.b(dumpFile.getAbsolutePath());
            // A separate CrashHandler is registered for each of the launch, Java and ANR crash
            // types.
            Npth.registerCrashCallback(new CrashHandler(), CrashType.LAUNCH);
            Npth.registerCrashCallback(new CrashHandler(), CrashType.JAVA);
            Npth.registerCrashCallback(new CrashHandler(), CrashType.ANR);
            //删除dump文件
            if (System.currentTimeMillis() - AppSettings.getInstance().lastRemoveDumpTime.get() >= 1000 * 60 * 60 *24 * 5) {
                // Reached when at least 1000*60*60*24*5 = 432,000,000 ms (5 days) have passed
                // since the stored removal time. The time is saved only after deletion, so if
                // deleteFiles throws, the next launch tries again and the Godzilla step is
                // skipped.
                FileUtils.deleteFiles(dumpFile);
                AppSettings.getInstance().lastRemoveDumpTime.set(System.currentTimeMillis());
            }

            // Godzilla setup runs only when its settings flag is on.
            if (AppSettings.getInstance().godzillaEnabled.enable()) {
                initGodzilla();
            }

        } catch (Exception e){

        }
    }

    @Override
    public void asyncInit() {
        // asyncInit and tryAsyncInit both run initCacheAndCrash directly on the calling thread.
        initCacheAndCrash();
    }

    @Override
    public void tryAsyncInit() {
        initCacheAndCrash();
    }

    private void initGodzilla() {
        // Runs only from initCacheAndCrash when godzillaEnabled is set.
        com.bytedance.platform.godzilla.a_2.a_3 builder = new com.bytedance.platform.godzilla.a_2.a_3(BaseApplication.getInst());

        builder
                .a(new com.bytedance.platform.godzilla.crash.a.a_2());

        com.bytedance.platform.godzilla.a_2.a(builder.a()).a();
    }

    @Override
    protected void onInitBase(Application application) {
        // The config is loaded before it is applied, and both happen before bootstrap init so the
        // dev settings are already in effect.
        DevConfig.loadConfig();
        DevConfig.applyConfig();
        bootHelper.init(appContext);
        //http调用
        if (AppSettings.getInstance().preloadOnHost.enable() && AppSettings.getInstance().preloadMigrateCreate.enable()) {
            // With both preloadOnHost and preloadMigrateCreate on, this path adds no Retrofit
            // interceptor and sets up no network; it only logs in debug builds.
            if (Logger.debug()) {
                Logger.d("CommonLaunchService", " 提前到 TvApplication#onCreate");
            }
        } else {
            // Otherwise the launch interceptor is always added, and network init runs here only
            // when preloadTtnetEnable is off.
            RetrofitUtils.addInterceptor(new LaunchInterceptor());
            if (!AppSettings.getInstance().preloadTtnetEnable.enable()) {
                bootHelper.initNetwork();
            }
        }
        // Base services and lifecycle callbacks are set up in every process, whichever network
        // branch ran.
        bootHelper.initBaseServices();
        registerLifecycleCallbacks();

        BaseAppData.inst().isOutdatedVersion();
    }

    @Override
    protected void onMainProcessInit(Application application) {
        // The URL is set from the tag before any main-process bootstrap stage runs; the stages
        // below run in this fixed order.
        BaseAppData.setUrl(appTag);
        bootHelper.initProcessCommon();
        bootHelper.prepareMainProcess();
        bootHelper.initMainServices();
        bootHelper.initMainComponents();
        // The same two flags decide app-log setup. The home-data preload runs only when
        // preloadOnHost is on but preloadMigrateCreate is off.
        if (AppSettings.getInstance().preloadOnHost.enable() && AppSettings.getInstance().preloadMigrateCreate.enable()) {
            if (Logger.debug()) {
                Logger.d("CommonLaunchService", " initAppLog 提前到 TvApplication#onCreate");
            }
        } else {
            bootHelper.initAppLog();
            if (AppSettings.getInstance().preloadOnHost.enable()) {
                HomeDataPreloader.getInstance().preloadHomeData();
            }
        }

        // initPostAppLog runs on both branches, so app-log setup comes first only when it is not
        // moved out.
        bootHelper.initPostAppLog();
        tryAsyncInit();


        // 模块化初始化
        BusinessInit.initMain();
        // The main process runs initMain then initCommon; other processes run only initCommon.
        BusinessInit.initCommon();

        bootHelper.initPostModules();
        bootHelper.initDeferred(false);
        // Fresco is initialized here unless asyncInitFresco is set.
        if (!AppSettings.getInstance().asyncInitFresco.enable()) {
            bootHelper.initFresco();
        }
        PageLaunchMonitor.getInstance().init();
        SpBlockHelper.installActivityThreadInterceptor();

        // Dev tools are set up only when DevConfig is enabled.
        if (DevConfig.isEnabled()) {
            bootHelper.initDevTools();
        }

        // Cronet is loaded here unless preloadCronetPlugin is set.
        if (!AppSettings.getInstance().preloadCronetPlugin.enable()) {
            XGCronetDependAdapter.tryLoadCronet();
        }

        MetaSecHelper.init();
        // Posted last, so the idle work is queued only after every step above.
        postIdleHandler();
    }

    @Override
    protected void onMessageProcessInit(Application application) {
        // In the message process, getSSIDs leaves the map untouched and only logs.
        NetUtil.setAppParam(new NetUtil.IAppParam() {
            @Override
            public void getSSIDs(Context context, Map<String, String> stringStringMap) {
                if (Logger.debug()) {
                    Logger.d("NetUtil", "getSSIDs");
                }
            }
        });
        // The message process has already run onOtherProcessInit (initCommon) before this, as
        // BaseAppLauncher calls it first.
        bootHelper.initProcessCommon();
    }

    @Override
    protected void onOtherProcessInit(Application application) {
        BusinessInit.initCommon();
    }

    private void postIdleHandler() {
        // Three stages of delay: a StartupMonitor delayed task, then a main-thread post after
        // launchFinishedInitDelayTime, then an idle handler that fires when that looper's queue
        // next goes idle. Returning false removes the handler, so scheduleIdleTasks runs once.
        StartupMonitor.addDelayedTask(new Runnable() {
            @Override
            public void run() {
                // 延时发送idlehandler
                MainThreadHandler.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                            @Override
                            public boolean queueIdle() {
                                scheduleIdleTasks();
                                return false;
                            }
                        });
                    }
                }, AppSettings.getInstance().launchFinishedInitDelayTime.get());
            }
        });
    }

    public void scheduleIdleTasks() {
        // The vision plugin starts here unless preInitVision is set.
        if (!AppSettings.getInstance().preInitVision.enable()) {
            VisionPluginLoader.start(false);
        }

        // Apply the native crash repairs after a configurable delay
        Runnable applyRepairFixes = CommonLaunchService::applyRepairFixes;
        Handler handler = MainThreadHandler.getHandler();
        // The repairs run on the main handler after ottRepairDelayTime.
        handler.postDelayed(applyRepairFixes, AppSettings.getInstance().ottRepairDelayTime.get());

        if (AppSettings.getInstance().disableAccessibilityEnabled.enable()) {
            // BaseMonitor starts only when disableAccessibilityEnabled is set; onAppQuit stops it.
            BaseMonitor.start();
        }
        // Reports are due 60,000, 300,000 and 600,000 ms (1, 5 and 10 minutes) from now, each with
        // its own tag. The main thread only hands the collection to the thread pool.
        handler.postDelayed(new DelayedHardwareCheck("ott_device_hardware_result_on_use_1min"), 1 * 60 * 1000);
        handler.postDelayed(new DelayedHardwareCheck("ott_device_hardware_result_on_use_5min"), 5 * 60 * 1000);
        handler.postDelayed(new DelayedHardwareCheck("ott_device_hardware_result_on_use_10min"), 10 * 60 * 1000);
        scheduleDrmLoad();
        UserAgent.initUserAgent();
    }

    private static void applyRepairFixes() {
        // Each repair is gated by its own flag; the SkPaint fix takes the configured cache length.
        if (AppSettings.getInstance().mediaCodecCrashTryFixEnabled.enable()) {
            com.bytedance.repair.ott.Repair.fixStageFright4();
        }
        if (AppSettings.getInstance().skpaintCrashTryFixEnabled.enable()) {
            com.bytedance.repair.ott.Repair.fixSkPaintDestructor4(AppSettings.getInstance().skpaintListCacheLength.get());
        }
    }

    private void scheduleDrmLoad() {
        // With launchLogicDrmOpt on, lelink and DRM run together on the background handler after a
        // delayed task plus half of leLinkDelayStart. Otherwise, when lowPriorityOpt is on, DRM
        // goes to the front of the background queue and lelink follows after the full
        // leLinkDelayStart (with 4000, that is 4000 ms instead of 2000). With neither flag, both
        // run right away on ThreadPlus.
        if (AppSettings.getInstance().launchLogicDrmOpt.enable()) {
            Runnable prepareLaunchPlugins = this::startLelinkAndLoadDrm;
            if (AppSettings.getInstance().lowPriorityOpt.enable()) {
                prepareLaunchPlugins = new DelegatingRunnable(prepareLaunchPlugins);
            }

            // An effectively final copy is needed for capture in the lambda.
            Runnable finalPrepareLaunchPlugins = prepareLaunchPlugins;
            StartupMonitor.addDelayedTask(() -> postDelayedMainTask(finalPrepareLaunchPlugins));
        } else {
            if (AppSettings.getInstance().lowPriorityOpt.enable()) {
                Handler handler = BackgroundHandler.getHandler();
                Runnable finalPrepareLaunchPlugins = CommonLaunchService::loadDrmPlugin;
                handler.postAtFrontOfQueue(new DelegatingRunnable(finalPrepareLaunchPlugins));
                handler.postDelayed(new DelegatingRunnable(this::startLelinkCheck), AppSettings.getInstance().leLinkDelayStart.get());
            } else {
                ThreadPlus.submitRunnable(CommonLaunchService.this::prepareLaunchPlugins);
            }
        }
    }

    private void startLelinkAndLoadDrm() {
        startLelinkCheckService(MainThreadHandler.getApplication());
        Mira.loadPlugin("com.alvabex.plugin.drm");
    }

    private static void postDelayedMainTask(Runnable task) {
        // The delay is half of leLinkDelayStart; a setting of 4000 gives 2000 ms.
        BackgroundHandler.getHandler().postDelayed(task, AppSettings.getInstance().leLinkDelayStart.get() / 2);
    }

    private static void loadDrmPlugin() {
        Mira.loadPlugin("com.alvabex.plugin.drm");
    }

    private void startLelinkCheck() {
        startLelinkCheckService(MainThreadHandler.getApplication());
    }

    private void prepareLaunchPlugins() {
        startLelinkCheckService(MainThreadHandler.getApplication());
        Mira.loadPlugin("com.alvabex.plugin.drm");
    }

    private void startLelinkCheckService(Context context) {
        // The check service starts only when the lelink plugin is installed, ConnectionUtils does
        // not ask to skip it and disableLelink is off. Any Throwable from startService is
        // swallowed.
        if (Mira.isPluginInstalled("com.alvabex.tv.lelink")) {
            try {
                if (!ConnectionUtils.shouldSkipLelink(context) && !AppSettings.getInstance().disableLelink.enable()) {
                    context.startService(new Intent(context, LelinkCheck.class));
                }
            } catch (Throwable t) {
                //do nothing.
            }
        }
    }

    /**
     * Posted to the main handler at a fixed delay; when it runs, it moves the report for its tag
     * to the thread pool.
     */
    private static class DelayedHardwareCheck implements Runnable {
        String hardwareTag;

        public DelayedHardwareCheck(String hardwareTag) {
            this.hardwareTag = hardwareTag;
        }

        @Override
        public void run() {
            ThreadPlus.submitRunnable(new Runnable() {
                @Override
                public void run() {
                    SystemInfoCollector.reportDeviceInfo(hardwareTag);
                }
            });
        }
    }

    static class HttpCacheInstaller {

        static void install(File cacheDir, long capacity) throws IOException {
            // HttpResponseCache.install declares IOException, which initCacheAndCrash catches on
            // its own so the later steps still run.
            HttpResponseCache.install(cacheDir, capacity);
        }
    }

    @Override
    public void onAppQuit() {
        // One try covers the update-helper exit, cookie sync and monitor stop, so a throw skips
        // the steps after it. resetVersionState sits outside the try and runs in either case.
        try {
            IUpdateHelper updateHelper =  AppServiceManager.get(IUpdateService.class).getUpdateHelper();
            if (updateHelper != null) {
                updateHelper.onExit();
            }

            CookieSyncManager.getInstance().sync();
            BaseMonitor.stop();
        } catch (Throwable ignore) {
        }
        BaseAppData.inst().resetVersionState();
    }

    protected void registerLifecycleCallbacks() {
        // Activity tracking is registered in every process; AppCacheManager is registered only in
        // the main process.
        MainThreadHandler.getApplication()
                .registerActivityLifecycleCallbacks(new ActivityTracker.TrackingLifecycleCallbacks());
        if (ToolUtils.isMainProcess(MainThreadHandler.getApplication())) {
            MainThreadHandler.getApplication().registerActivityLifecycleCallbacks(AppCacheManager.getInstance());
        }
    }
}
