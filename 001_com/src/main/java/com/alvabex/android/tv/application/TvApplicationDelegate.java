/*
 * Sets up the application separately for each process kind. At attach time it works out whether it
 * runs in the main process or the ":urgent" process and, in the main process, whether urgent mode
 * applies; the normal attach and create steps run only when isUrgent() is false. The main process
 * gets the full setup: version and channel data, settings delivered through UrgentManager2, plugin
 * helpers, bootstrap and preloading, and loading of the business plugin. Other processes run a
 * shorter channel and launch-service setup. setUrgentConfig registers a DeviceInfo provider whose
 * onUrgentFixDone replays the skipped startup steps in order.
 */
package com.alvabex.android.tv.application;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.NetworkClient;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.android.ManifestData;
import com.bytedance.common.utility.concurrent.ThreadPlus;
import com.bytedance.frameworks.baselib.network.http.util.ProcessUtils;
import com.bytedance.mira.Mira;
import com.bytedance.mira.helper.MiraThreadPoolHelper;
import com.bytedance.mira.helper.PluginDirHelper;
import com.bytedance.mira.helper.ProcessHelper;
import com.bytedance.mira.log.MiraLogger;
import com.bytedance.mira.multidex.PluginMultiDexCompat;
import com.bytedance.mira.oat.Dex2OatHelper;
import com.bytedance.mira.plugin.Plugin;
import com.bytedance.mira.plugin.PluginManager;
import com.bytedance.mira.pm.PluginPackageManager;
import com.bytedance.module.container.AppServiceManager;
import com.bytedance.module.container.creator.Creator;
import com.bytedance.module.container.d;
import com.bytedance.module.container.BuildConfig;
import com.bytedance.retrofit2.intercept.Interceptor;
import com.bytedance.ttnet.http.HttpRequestInfo;
import com.bytedance.ttnet.utils.RetrofitUtils;
import com.bytedance.urgent.DeviceInfo;
import com.bytedance.urgent.SettingsManager;
import com.bytedance.urgent.UrgentManager2;
import com.alvabex.android.business.tvbase.base.app.schema.TransparentAdsAppActivity;
import com.alvabex.android.common.businesslib.common.AbstractTask;
import com.alvabex.android.common.businesslib.common.abtest.AbTestManager;
import com.alvabex.android.common.businesslib.common.app.AppBootstrap;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.CrashMonitor;
import com.alvabex.android.common.businesslib.common.app.LaunchInterceptor;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettingsManager;
import com.alvabex.android.common.businesslib.common.app.settings.fetch.SettingsFetchTask;
import com.alvabex.android.common.businesslib.common.app.vision.VisionPluginLoader;
import com.alvabex.android.common.businesslib.common.client.XGNetworkClient;
import com.alvabex.android.common.businesslib.common.misc.ChannelInfo2;
import com.alvabex.android.common.businesslib.common.misc.DevConfig;
import com.alvabex.android.common.businesslib.common.monitor.LaunchTraceUtils;
import com.alvabex.android.common.businesslib.common.monitor.MonitorLogger;
import com.alvabex.android.common.businesslib.common.monitor.StartupMonitor;
import com.alvabex.android.common.businesslib.common.network.NetHostUtils;
import com.alvabex.android.common.businesslib.common.network.NetworkUtilsCompat2;
import com.alvabex.android.common.businesslib.common.network.XGCronetDependAdapter;
import com.alvabex.android.common.businesslib.common.preload.HomeDataPreloader;
import com.alvabex.android.common.businesslib.common.preload.SceneDetectUtils;
import com.alvabex.android.common.businesslib.plugin.XGPluginHelper;
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;
import com.alvabex.android.tv.PatchLoader;
import com.alvabex.android.tv.anywheredoor.AnyDoorDepend;
import com.alvabex.android.tv.application.log.AppLogger;
import com.alvabex.android.tv.business.update.UpdateDependImpl;
import com.alvabex.android.tv.hook.ClassLoaderHelper;
import com.alvabex.android.tv.hostbase.service.IAppLaunchService;
import com.alvabex.android.tv.hostbase.service.IPluginService;
import com.alvabex.android.tv.module.home.view.MainActivity;
import com.alvabex.android.tv.service.launch.AppLaunchServiceImpl;
import com.alvabex.android.tv.startup.AppInitializer;
import com.alvabex.android.tv.update.UpdateHelper;
import com.alvabex.android.privacy.EventReporter;
import com.alvabex.hostcommon.proxy.common.applog.AppLogCompat;
import com.alvabex.hostcommon.proxy.utils.AppUpgradeInstallUtils;
import com.veldavia.builddependencies.dependency.ServiceManager;
import com.veldavia.builddependencies.fixer.PatchManager;
import com.veldavia.builddependencies.util.ImportantLog;
import com.pluto.Pluto;
import com.ss.android.common.applog.AliYunUUIDHandler;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.lib.MobClickCombiner;
import com.ss.android.deviceregister.DeviceRegisterManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Application entry point; the inherited fields mProcessName, mIsMainProcess, mVersionName,
 * mVersionCode and mChannel are filled in here and read by later steps.
 */
public class TvApplicationDelegate extends BaseApplication {
  private static final String FEEDBACK_APP_KEY = "xianshijie";
  private static final String PLUGIN_PACKAGE_NAME = "com.alvabex.tv.plugin";

  // aid
  private static final int AID = 1840;
  private static final String APP_NAME = "xianshijie";

  /**
   * Stays 0 unless TvApplication_onCreate in the main process finds qualityIpcOpt enabled, in
   * which case it becomes 3000.
   */
  public static int IPC_INTERVAL;

  public TvApplicationDelegate() {
    // Hands the app name, the numeric AID as a string, the feedback key and the AID as an int to
    // the base class.
    super(APP_NAME, String.valueOf(AID), FEEDBACK_APP_KEY, AID);
  }

  @Override public void attachBaseContext(Context context) {
    super.attachBaseContext(context);
    // The process name is stored before any check because the later checks, the patch steps and
    // the urgent provider all read mProcessName.
    String curProcessName = ProcessUtils.getCurProcessName(context);
    mProcessName = curProcessName;
    mIsMainProcess = TextUtils.equals(curProcessName, context.getPackageName());
    // With package "p", process "p" counts as main and "p:urgent" as the urgent process; any other
    // name, such as "p:push", is neither.
    isUrgentProcess = !mIsMainProcess && TextUtils.equals(mProcessName, context.getPackageName() + ":urgent");
    if (isMainProcess()) {
      // The urgent check runs only in the main process, so other processes keep the default value
      // of isUrgentMode.
      isUrgentMode = UrgentManager2.shouldFix(context);
    }
    // In urgent mode the normal attach is skipped here; the provider's onUrgentFixDone runs it
    // later.
    if (!isUrgent()) {
      TvApplication_attachBaseContext();
    }
  }

  /**
   * Attach-time setup; it is called either directly from attachBaseContext or replayed from
   * onUrgentFixDone.
   */
  void TvApplication_attachBaseContext() {
    // These three registrations run in every process, ahead of the branch, so both branches can
    // rely on them.
    Mira.setAppContext(this);
    ServiceManager.setApplication(this);
    MainThreadHandler.init(this);
    if (isMainProcess()) {
      AppLog.addAppCount();
      AppLog.setAppContext(this);
      AbTestManager.init();
      // Also initializes ChannelInfo2 and sets the channel, which is why this branch does not call
      // initChannel itself.
      initDeviceIdAndVersionInfo();
      CrashMonitor.getInstance().initNpth();
      BuildConfig.DEBUG = DevConfig.isDevBuild();
      d.a(this);
      // The callback ignores an empty or unsuccessful response; otherwise it copies data.default
      // and data.app into a payload flagged as default and passes it to AppSettingsManager as a
      // message. If "data" is absent, dataJson is null and the resulting exception is caught and
      // dropped.
      UrgentManager2.loadSettings(this, new SettingsManager.SettingsCallback() {
        @Override public void onSettingsReceived(String response) {
          try {
            if (TextUtils.isEmpty(response)) {
              return;
            }
            JSONObject jsonObj = new JSONObject(response);
            if (!AbstractTask.isSuccess(jsonObj)) {
              return;
            }
            JSONObject dataJson = jsonObj.optJSONObject("data");
            SettingsFetchTask.SettingsPayload payload = new SettingsFetchTask.SettingsPayload();
            payload.isDefault = true;
            payload.defaultSettings = dataJson.optJSONObject("default");
            payload.appSettings = dataJson.optJSONObject("app");
            Message msg = Message.obtain();
            msg.what = 10008;
            msg.obj = payload;
            AppSettingsManager.getInstance().handleMsg(msg);
          } catch (Throwable e) {
          }
        }
      });
    } else {
      ChannelInfo2.get(this).init(this);
      initChannel();
      d.a(this);
    }

    // init pluto sp optimize
    Pluto.sLoadOptEnable = AppSettings.getInstance().plutoLoadOptEnabled.enable();
    Pluto.sTimeoutWaitEnable = AppSettings.getInstance().plutoTimeoutWaitOptEnabled.enable();
    // Runs on a background thread, so the log level may change only after attach returns.
    initDebugLevel();

    XGPluginHelper.initOnAttachBaseContext(this, isMainProcess());

    // check if need to preload cronet.
    if (isMainProcess() && AppSettings.getInstance().preloadCronetPlugin.enable()) {
      XGCronetDependAdapter.tryLoadCronet();
    }

    if (isMainProcess()) {
      AppInitializer.init(this);
      // Closes the "App.attach" span; TvApplication_onCreate later closes "App.onCreate" in the
      // same trace.
      LaunchTraceUtils.endSpan("START_UP", "App.attach");
    }
    // This block runs only when debugging is enabled.
    if (DevConfig.isDebugEnabled()) {

      ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
      Logger.w("AppLog", "NewUserModeManager 初始化时候 会获取剪切板， 从而导致 异常");
      com.d.a.a_2.a(this, ProcessHelper.isMainProcess(this),true).a(true).a();



    }
  }

  /**
   * setUrgentConfig runs even in urgent mode, so the provider is in place whether or not the
   * normal startup ran.
   */
  @Override public void onCreate() {
    super.onCreate();
    if (!isUrgent()) {
      TvApplication_onCreate();
    }
    setUrgentConfig(this);
  }

  private void setUrgentConfig(Context context) {

    // The provider is registered only in the main or ":urgent" process; in other processes
    // UrgentManager2 gets no provider from this class.
    if (mIsMainProcess || isUrgentProcess) {
      UrgentManager2.setProvider(new DeviceInfo() {

        @Override
        public String getChannel() {
          return TvApplicationDelegate.this.getChannel();
        }

        @Override
        public int getLogoResId() {
          return 2130837508;
        }

        @Override
        public void onUrgentFixDone() {
          AbsApplication_attachBaseContext();
          TvApplication_attachBaseContext();
          AbsApplication_onCreate();
          TvApplication_onCreate();
        }

        @Override
        public Context getContext() {
          return context;
        }

        @Override
        public void onPatchReady(File patchFile) {
          try {
            // The patch is checked against the manifest UPDATE_VERSION_CODE and the current
            // process name; any failure is swallowed, so a bad patch leaves startup unaffected.
            PatchManager.verifyAndPreparePatch(context, patchFile,
                    ManifestData.getInt(getApplicationContext(), "UPDATE_VERSION_CODE"), mProcessName);
          } catch (Throwable e) {
          }

        }

        @Override
        public Class<?> getActivityClass() {
          return getLaunchClass();
        }

        @Override
        public Map<String, Object> getBaseParams() {
          // Builds a new map on every call. The two version codes go in as ints from ManifestData
          // and the rest as strings; "ac" is always "wifi" whatever the real network is.
          Map<String, Object> common = new HashMap<>();
          common.put("device_type", Build.MODEL);
          common.put("device_brand", Build.BRAND);
          common.put("os", "Android");
          common.put("device_platform", "android");
          common.put("os_api", String.valueOf(Build.VERSION.SDK_INT));
          common.put("update_version_code", ManifestData.getInt(getApplicationContext(), "UPDATE_VERSION_CODE"));
          common.put("version_code", ManifestData.getInt(getApplicationContext(), "SS_VERSION_CODE"));
          common.put("version_name", ManifestData.getString(getApplicationContext(), "SS_VERSION_NAME"));
          common.put("app_name", APP_NAME);
          common.put("ac", "wifi");
          common.put("aid", String.valueOf(AID));
          common.put("os_version", Build.VERSION.RELEASE);

          return common;
        }

        @Override
        public String getCdnHost() {
          return NetHostUtils.getCdnHost();
        }

        @Override
        public String getApiHost() {
          return NetHostUtils.getApiHost();
        }

        @Override
        public void reportBatch(List<JSONObject> eventList) {
          // Each event is sent as its own "urgent" event; an empty list sends nothing.
          for (JSONObject jsonObj : eventList) {
            AppLogCompat.onEventV3("urgent", jsonObj);
          }
        }

        @Override
        public String getDid() {
          return AppLog.getServerDeviceId();
        }

      });
    }
  }

  /**
   * Create-time setup that pairs with TvApplication_attachBaseContext; non-main processes only
   * initialize the launch service.
   */
  void TvApplication_onCreate() {
    XGPluginHelper.initOnCreate(isMainProcess());
    if (isMainProcess()) {
      if (AppSettings.getInstance().preInitVision.enable()) {
        VisionPluginLoader.start(false);
      }

      // Returns at once unless useHoraeForAnr is enabled.
      initHorae();

      if (AppSettings.getInstance().qualityIpcOpt.enable()) {
        IPC_INTERVAL = 3000;
      }
      // t0 marks the start of the timed section; with t0 = 1000 and the preload finishing at 1250,
      // the debug log reports a cost of 250 ms.
      long t0 = System.currentTimeMillis();
      SceneDetectUtils.scanMainQueue();

      // Must come before initFrescoAsync and preloadOnCreate, which use the same AppBootstrap
      // instance.
      AppBootstrap.getInstance().init(true);

      // add dependency in this class.
      if (DevConfig.isDebugEnabled()) {
        com.ss.android.anywheredoor_api.a.a_2.a.a(new AnyDoorDepend());
        // add interceptor if use anydoor.
        if (com.ss.android.anywheredoor_api.a.a_2.a.a() != null) {
          Object interceptor = com.ss.android.anywheredoor_api.a.a_2.a.a().c();
          // Only an object that is an Interceptor is added to RetrofitUtils; any other result is
          // skipped.
          if (interceptor instanceof Interceptor) {
            RetrofitUtils.addInterceptor((Interceptor) interceptor);
          }
          Logger.w("TvApplication", "没有依赖实现层，如果需要的话请进行依赖");
        }
      }

      if (AppSettings.getInstance().asyncInitFresco.enable()) {
        AppBootstrap.getInstance().initFrescoAsync();
      }

      // Preloading needs both preloadOnHost and preloadMigrateCreate; with either one off, no
      // LaunchInterceptor is added and no home data is preloaded.
      if (AppSettings.getInstance().preloadOnHost.enable()) {
        if (AppSettings.getInstance().preloadMigrateCreate.enable()) {
          RetrofitUtils.addInterceptor(new LaunchInterceptor());
          AppBootstrap appBootstrap = AppBootstrap.getInstance();
          // skipTtnetPreload is called before preloadOnCreate, so the choice is already set when
          // the preload runs.
          if (!AppSettings.getInstance().preloadTtnetEnable.enable()) {
            appBootstrap.skipTtnetPreload();
          }
          appBootstrap.preloadOnCreate();
          // feed 预请求
          HomeDataPreloader.getInstance().preloadHomeData();
          long cost = System.currentTimeMillis() - t0;
          if (Logger.debug()) {
            Logger.i("LaunchTraceUtils", "preloadHomeData prepare cost = " + cost);
          }
        }
      }

      // Plugin loading may continue on another thread, so the steps after this can run before the
      // plugin is loaded.
      initBusinessPlugin();
      com.bytedance.network.interceptor.b.a().a(this, mIsMainProcess);
      // Both branches make this call; in the main process it comes after the plugin load has
      // started and before the patch is applied.
      AppServiceManager.get(IAppLaunchService.class).initApplication(this, this, mSdkAppId);
      PatchLoader.applyPatch(this, getUpdateVersionCode(), mProcessName);
      UpdateHelper.initUpdateDepend(UpdateDependImpl.getInstance());

      // The pre-launch event is reported only on a fresh install.
      if (StartupMonitor.isFreshInstall()) {
        EventReporter.reportPreAppLaunch();
      }
    } else {
      AppServiceManager.get(IAppLaunchService.class).initApplication(this, this, mSdkAppId);
    }

    // Runs in every process that reaches onCreate.
    LaunchTraceUtils.endSpan("START_UP", "App.onCreate");
  }

  private void initHorae() {
    if (!AppSettings.getInstance().useHoraeForAnr.enable()) {
      return;
    }
    // Configured with a fixed engine name and an empty component set; the callback only prints
    // status lines to standard output.
    com.bytedance.platform.horae.a_2.a_3 builder = new com.bytedance.platform.horae.a_2.a_3();
    String engine = "double_turbo_quicken_engine";
    HashSet<String> components = new HashSet<>();
    builder.a(false).b(true).a(engine).a(components).c(true)
        .a(new com.bytedance.platform.horae.b() {

          @Override public void a(Throwable throwable) {
            System.out.println("HORAE EXCEPTION:" + throwable.toString());
          }

          @Override public void a() {
            System.out.println("HORAE INIT SUCCESS:");
          }

          @Override public void a(int i) {
            System.out.println("HORAE BEGIN TIME:" + i);
          }

          @Override public void a(String s, int i, long l) {
            System.out.println("HORAE DISPATCH COMPONENT:" + s + ",id:" + i + ",duration:" + l);
          }
        });
    builder.a().a(this);
  }

  /**
   * Copies the parent's providers into a new list and adds none of its own; an empty parent list
   * gives an empty new list.
   */
  @Override public List<Creator<?>> getModuleProviders() {
    List<Creator<?>> providers = new ArrayList<>();
    List<Creator<?>> parentProviders = super.getModuleProviders();
    if (!com.bytedance.common.utility.collection.CollectionUtils.isEmpty(parentProviders)) {
      providers.addAll(parentProviders);
    }
    return providers;
  }

  @Override public Intent getEntranceIntent(Context context) {
    try {
      // Any failure, such as the plugin service being unavailable, is logged under "xg_plugin" and
      // yields null, so callers must handle a null intent.
      return ServiceManager.getService(IPluginService.class).getMainPageIntent(context);
    } catch (Throwable e) {
      Logger.d("xg_plugin", e.toString());
      MonitorLogger.log("xg_plugin", e.toString());
      return null;
    }
  }

  @Override public Class<?> getLaunchClass() {
    // The launch class and the main class are both MainActivity.
    return MainActivity.class;
  }

  @Override public Class getMainClass() {
    return MainActivity.class;
  }

  @Override public Class getAdsAppActivity() {
    return TransparentAdsAppActivity.class;
  }

  private void initChannel() {
    // ChannelInfo2 must already be initialized with this context, as both callers do right before
    // this.
    this.setChannel(ChannelInfo2.get(this).getString("meta_umeng_channel", ""));
  }

  private void initDeviceIdAndVersionInfo() {
    if (!mIsMainProcess) {
      getDeviceId_2();
    }
    PackageInfo packageInfo = null;
    // If the lookup fails, packageInfo stays null and each fallback below checks for that.
    try {
      packageInfo = MainThreadHandler.getContext().getPackageManager()
          .getPackageInfo(MainThreadHandler.getContext().getPackageName(), 0);
    } catch (Exception e) {
    }

    //获取SS_VERSION_NAME
    try {
      mVersionName = ManifestData.getString(MainThreadHandler.getContext().getApplicationContext(), "SS_VERSION_NAME");
    } catch (Exception e) {

    }
    // Version name comes from the manifest SS_VERSION_NAME, then from the package versionName, and
    // finally falls back to "-1".
    if (StringUtils.isEmpty(mVersionName) && packageInfo != null) {
      mVersionName = packageInfo.versionName;
    }
    //获取 SS_VERSION_CODE
    try {
      mVersionCode = ManifestData.getInt(getApplicationContext(), "SS_VERSION_CODE");
    } catch (Exception e) {

    }
    // 0 and -1 count as missing; with SS_VERSION_CODE at 0 and no packageInfo, mVersionCode
    // becomes 1.
    if (mVersionCode == -1 || mVersionCode == 0) {
      mVersionCode = packageInfo != null ? packageInfo.versionCode : 1;
    }
    //获取 UPDATE_VERSION_CODE
    try {
      // No fallback here; if the read throws, mUpdateVersionCode keeps the value it already had.
      mUpdateVersionCode = ManifestData.getInt(getApplicationContext(), "UPDATE_VERSION_CODE");
    } catch (Exception e) {

    }
    // The manifest version fields are set only when the package lookup succeeded.
    if (packageInfo != null) {
      mManifestVersionCode = packageInfo.versionCode;
      mManifestVersion = packageInfo.versionName;
    }

    if (mVersionName == null) {
      mVersionName = "-1";
    }

    // The channel is set up here, ahead of the registration calls below that pass mChannel.
    ChannelInfo2.get(this).init(this);
    initChannel();

    //初始化 HttpRequestInfo
    HttpRequestInfo.injectCreate();
    //初始化NetworkUtils sAppContext . sNetworkUtils
    NetworkUtilsCompat2.setAppContext(this);
    NetworkClient.setDefault(new XGNetworkClient());
    //init DeviceRegisterManager
    DeviceRegisterManager.setChannel(mChannel);
    AppLog.setAppId(mAid);
    MobClickCombiner.setAgentChannel(mChannel);
    // Uses the name and code after the fallbacks above have been applied.
    MobClickCombiner.setVersionInfo(mVersionName, mVersionCode);

    try {
      // Failures here and in the next block are ignored, so startup goes on without those AppLog
      // settings.
      AppLog.setReleaseBuild(ChannelInfo2.get(this).getString("release_build", ""));
    } catch (Exception e) {

    }

    try {
      AppLog.setAliYunHanlder(AliYunUUIDHandler.inst());
    } catch (Exception e) {
    }
    tryInitCustomizedInstallSDK();

  }

  /**
   * Same copy as getModuleProviders, with the launch service's creator appended after all parent
   * entries.
   */
  @Override public List<Creator<?>> getModuleServices() {
    List<Creator<?>> providers = new ArrayList<>();
    List<Creator<?>> parentProviders = super.getModuleServices();
    if (!com.bytedance.common.utility.collection.CollectionUtils.isEmpty(parentProviders)) {
      providers.addAll(parentProviders);
    }
    providers.add(AppLaunchServiceImpl.initCacheAndCrash());
    return providers;
  }

  /**
   * If the plugin is already installed, it is loaded now. Otherwise a listener waits for the
   * first-install result for this package only.
   */
  private void initBusinessPlugin() {
    if (!Mira.isPluginInstalled(PLUGIN_PACKAGE_NAME)) {
      XGPluginHelper.registerPluginFirstInstallResult(new XGPluginHelper.PluginFirstInstallListener() {
        @Override public void onPluginFirstInstallResult(String pluginName, boolean success) {
          if (!PLUGIN_PACKAGE_NAME.equals(pluginName)) {
            return;
          }
          // The listener removes itself on the first matching result, whether it succeeded or
          // failed, so it reacts once.
          XGPluginHelper.unRegisterPluginFirstInstallResult(this);
          if (!success) {
            ImportantLog.d("xg_plugin", "install plugin error");
            AppLogCompat.onEventV3("xg_plugin", "error", "install plugin error");
            return;
          }
          // Type 1 marks a load right after first install, which loadPlugin always does
          // synchronously.
          loadPlugin(1);
        }
      });
    } else {
      loadPlugin(0);
    }
  }

  /**
   * Expects PluginPackageManager to return the plugin; the callers reach this only when it is
   * installed or has just been installed.
   */
  void loadPlugin(int type) {
    Plugin plugin = PluginPackageManager.getPlugin(PLUGIN_PACKAGE_NAME);
    String optimizedDirectory = PluginDirHelper.getDalvikCacheDir(plugin.mPackageName,plugin.mVersionCode);
    if (PluginMultiDexCompat.isNeedExtract()) {
      String multiDexPath = PluginMultiDexCompat.buildMultiDexPath(plugin.mPackageName,plugin.mVersionCode);
      // The multi-dex path is a colon-joined list, so "a.dex:b.dex" becomes two entries for the
      // oat check; the check result is only logged.
      boolean oatValid = Dex2OatHelper.isOatFileUsedFull(false, optimizedDirectory, multiDexPath.split(":"));
      AppLogger.log("mira/load", PLUGIN_PACKAGE_NAME + " isOatFileUsedFull: " + oatValid + ", optimizedDir=" + optimizedDirectory + ", sourceDir=" + multiDexPath);
    } else {
      String sourceDirectory = PluginDirHelper.getSourceFile(plugin.mPackageName,plugin.mVersionCode);
      boolean oatValid = Dex2OatHelper.isOatFileUsedFull(false, optimizedDirectory, new String[]{sourceDirectory});
      AppLogger.log("mira/load", PLUGIN_PACKAGE_NAME + " isOatFileUsedFull: " + oatValid + ", optimizedDir=" + optimizedDirectory + ", sourceDir=" + sourceDirectory);
    }
    // Loads on a new thread only when type is not 1 and asyncLoadTvPlugin is on; otherwise it
    // loads on the calling thread.
    if (type != 1 && AppSettings.getInstance().asyncLoadTvPlugin.enable()) { // 异步加载
      ThreadPlus threadPlus = new ThreadPlus("Thread-AsyncLoadPlugin") {
        @Override
        public void run() {
          doLoadPlugin();
        }
      };
      threadPlus.start();
    } else { // 同步加载
      doLoadPlugin();
    }
    // In the asynchronous case this line is logged once the thread has started, not when loading
    // ends.
    AppLogger.log("mira/install", "BasePluginLoader business plugin load finish");

  }

  void doLoadPlugin() {
    LaunchTraceUtils.startSpan("START_UP", "Plugin.load");

    // The dex2oat scheduling and the directory check run only when Mira reports a successful load.
    if (Mira.loadPlugin(PLUGIN_PACKAGE_NAME)) {
      doDex2oat();
      reportFileAccessException();
    }
    LaunchTraceUtils.endSpan("START_UP", "Plugin.load");

  }

  /**
   * dex2oat异步延时调度
   */
  private void doDex2oat() {
    // Runs on the single-thread pool 120 seconds after the load. It picks the same source path as
    // loadPlugin, then looks up BasePluginLoader by name, calls its static getInstance and invokes
    // its non-public doDex2oat(optimizedDir, source). Any failure is only logged.
    MiraThreadPoolHelper.sSingleThreadPool.schedule(new Runnable() {
      @Override
      public void run() {
        try {
          Plugin plugin = PluginPackageManager.getPlugin(PLUGIN_PACKAGE_NAME);
          String optimizedDirectory = PluginDirHelper.getDalvikCacheDir(plugin.mPackageName,plugin.mVersionCode);
          String sourceFile;
          if (PluginMultiDexCompat.isNeedExtract()) {
            sourceFile = PluginMultiDexCompat.buildMultiDexPath(plugin.mPackageName,plugin.mVersionCode);
          } else {
            sourceFile = PluginDirHelper.getSourceFile(plugin.mPackageName,plugin.mVersionCode);
          }
          Class<?> pluginLoaderClz = ClassLoaderHelper.forName("com.alvabex.android.tv.application.BasePluginLoader");
          Method getInstanceMethod = pluginLoaderClz.getDeclaredMethod("getInstance");
          Object pluginLoaderObj = getInstanceMethod.invoke(pluginLoaderClz);

          Method dex2oat = pluginLoaderClz.getDeclaredMethod("doDex2oat", String.class, String.class);
          dex2oat.setAccessible(true);
          dex2oat.invoke(pluginLoaderObj, optimizedDirectory, sourceFile);
        }catch (Throwable e){
          MiraLogger.e("Dex2OatHelper",e);
        }

      }
    },2*60L, TimeUnit.SECONDS);
  }

  private void reportFileAccessException() {

    // Uses PluginManager rather than PluginPackageManager and checks for null, so a missing plugin
    // reports nothing.
    Plugin plugin = PluginManager.getInstance().getPlugin(PLUGIN_PACKAGE_NAME);

    if (plugin != null) {
      File file = new File(PluginDirHelper.getDalvikCacheDir(plugin.mPackageName,plugin.mVersionCode));
      // A missing cache directory is not reported; only one that exists but cannot be read or
      // written is.
      if (!file.exists()) {
        return;
      }
      if (!file.canRead() || !file.canWrite()) {
        com.bytedance.crash.upload.h.a(new IllegalAccessException("read only file system"), "GHG", true);
      }
    }
  }

  private void tryInitCustomizedInstallSDK() {
    // The customized install SDK is initialized only when the channel check passes.
    if (NetHostUtils.isAnhuiChannel()) {
      AppUpgradeInstallUtils.initCustomizedInstallSDK(this);
    }
  }

  private void initDebugLevel() {
    // Runs in the background. If "debug.flag" exists in the external cache directory, the log
    // level is set to 2; any error leaves the level unchanged.
    ThreadPlus.submitRunnable(new Runnable() {
      @Override
      public void run() {
        try {
          File flagFile = new File(getExternalCacheDir(), "debug.flag");
          if (flagFile.exists()) {
            Logger.setLogLevel(2);
          }
        } catch (Throwable e) {
          // ignore
        }
      }
    });
  }
}
