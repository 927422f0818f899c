package com.alvabex.hostcommon.proxy.utils;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.bytedance.common.utility.Logger;
import com.bytedance.mira.Mira;
import com.bytedance.mira.multidex.PluginMultiDex;
import com.bytedance.morpheus.MorpheusContext;
import com.bytedance.morpheus.state.PluginState;
import com.bytedance.morpheus.mira.MiraMorpheusHelper;
import com.alvabex.android.common.PrivacyDialogUtils;
import com.alvabex.android.common.businesslib.channel.ChannelConfig;
import com.alvabex.android.common.businesslib.common.HotfixManager;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.common.DensityCompat;
import com.alvabex.android.common.businesslib.common.app.BaseAppData;
import com.alvabex.android.common.businesslib.common.app.appdata.UserAgentAppConfig;
import com.alvabex.android.common.businesslib.common.misc.UserAgent;
import com.alvabex.android.common.businesslib.common.monitor.HeaderUtils;
import com.alvabex.android.common.businesslib.plugin.XGPluginHelper;
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;
import com.alvabex.android.tv.log.ILoggerWriterWrapper;
import com.alvabex.android.tv.log.LoggerWriterAdapter;
import com.ss.android.deviceregister.DeviceRegisterManager;
import com.ss.android.usergrowth.UserGrowthUtils;

import java.util.List;

import kotlin.jvm.functions.Function0;

import org.json.JSONArray;

/**
 * Exposes host application data through static methods, most of which forward one call to
 * BaseApplication's singleton, ChannelConfig's static fields, the Mira and Morpheus plugin
 * libraries or other host helpers. The only state kept here is three static fields for the Hebei
 * channel: a host URL, a session string and an APK-update flag that BaseMainHelper.onAppStart
 * reads before its update check. Several methods return fixed true values or ignore their
 * arguments. The did-listener methods register callbacks in BaseAppData.
 */
public class HostApplicationUtils {

    /**
     * This public constant holds the same MIME string as AppUpgradeInstallUtils' private one.
     */
    public static final String MIME_APK = "application/vnd.android.package-archive";

    @NewProxy(version = 313)
    public static Application getApplication() {
        return BaseApplication.getInst();
    }

    @NewProxy(version = 313)
    public static Context getContext() {
        return BaseApplication.getInst().getContext();
    }

    @NewProxy(version = 313)
    public static String getStringAppName() {
        return BaseApplication.getInst().getStringAppName();
    }

    @NewProxy(version = 313)
    public static String getAppName() {
        return BaseApplication.getInst().getAppName();
    }

    @NewProxy(version = 313)
    public static String getVersion() {
        return BaseApplication.getInst().getVersion();
    }

    @NewProxy(version = 313)
    public static String getFeedbackAppKey() {
        return BaseApplication.getInst().getFeedbackAppKey();
    }

    /**
     * The three Iptv text getters read ChannelConfig.timeDesc, phoneDesc and addDesc directly,
     * with no null handling here.
     */
    @NewProxy(version = 313)
    public static String getIptvTimeDesc() {
        return ChannelConfig.timeDesc;
    }

    @NewProxy(version = 313)
    public static String getIptvPhoneDesc() {
        return ChannelConfig.phoneDesc;
    }

    @NewProxy(version = 313)
    public static String getIptvLocDesc() {
        return ChannelConfig.addDesc;
    }

    /**
     * These flags are read from ChannelConfig on every call, so a change to those static fields
     * shows up at once.
     */
    @NewProxy(version = 313)
    public static boolean useIptvLayout() {
        return ChannelConfig.iptvLayout;
    }

    @NewProxy(version = 313)
    public static boolean hideMenu() {
        return ChannelConfig.hideMenu;
    }

    @NewProxy(version = 313)
    public static boolean hideQrCode() {
        return ChannelConfig.hideQrCode;
    }

    @NewProxy(version = 313)
    public static boolean hideExitLayer() {
        return ChannelConfig.hideExit;
    }

    @NewProxy(version = 313)
    public static boolean killBackground() {
        return ChannelConfig.killBackground;
    }

    /**
     * getChannel and getTweakedChannel return two separate BaseApplication values. BaseMainHelper
     * compares the getChannel value with "hebei".
     */
    @NewProxy(version = 313)
    public static String getChannel() {
        return BaseApplication.getInst().getChannel();
    }

    @NewProxy(version = 313)
    public static String getTweakedChannel() {
        return BaseApplication.getInst().getTweakedChannel();
    }

    @NewProxy(version = 313)
    public static int getVersionCode() {
        return BaseApplication.getInst().getVersionCode();
    }

    /**
     * Unlike the getters around it, the device id comes from DeviceRegisterManager, not from
     * BaseApplication.
     */
    @NewProxy(version = 313)
    public static String getDeviceId() {
        return DeviceRegisterManager.getDeviceId();
    }

    @NewProxy(version = 313)
    public static int getUpdateVersionCode() {
        return BaseApplication.getInst().getUpdateVersionCode();
    }

    @NewProxy(version = 313)
    public static int getManifestVersionCode() {
        return BaseApplication.getInst().getManifestVersionCode();
    }

    @NewProxy(version = 313)
    public static String getManifestVersion() {
        return BaseApplication.getInst().getManifestVersion();
    }

    @NewProxy(version = 313)
    public static int getAid() {
        return BaseApplication.getInst().getAid();
    }

    /**
     * The A/B client, flag, version, group and feature values come from BaseApplication unchanged.
     */
    @NewProxy(version = 313)
    public static String getAbClient() {
        return BaseApplication.getInst().getAbClient();
    }

    @NewProxy(version = 313)
    public static long getAbFlag() {
        return BaseApplication.getInst().getAbFlag();
    }

    @NewProxy(version = 313)
    public static String getAbVersion() {
        return BaseApplication.getInst().getAbVersion();
    }

    @NewProxy(version = 313)
    public static String getAbGroup() {
        return BaseApplication.getInst().getAbGroup();
    }

    @NewProxy(version = 313)
    public static String getAbFeature() {
        return BaseApplication.getInst().getAbFeature();
    }

    @NewProxy(version = 313)
    public static String getReleaseBuild() {
        return BaseApplication.getInst().getReleaseBuild();
    }

    @NewProxy(version = 313)
    public static Handler getGlobalHandler() {
        return MainThreadHandler.getHandler();
    }

    @NewProxy(version = 313)
    public static String getPluginInfo() {
        return XGPluginHelper.getPluginInfo();
    }

    /**
     * The plugin queries go to Mira by package name and reflect its installed list at call time.
     */
    @NewProxy(version = 313)
    public static boolean isPluginInstalled(String packageName) {
        return Mira.isPluginInstalled(packageName);
    }

    @NewProxy(version = 313)
    public static int getIntalledPluginVersion(String packageName) {
        return Mira.getInstalledPluginVersion(packageName);
    }

    @NewProxy(version = 313)
    public static List<String> getInstalledPackageNames() {
        return Mira.getInstalledPackageNames();
    }

    /**
     * Three download triggers: this one starts Morpheus auto download for all plugins,
     * forceDownload goes through XGPluginHelper, and downloadImmediately asks Morpheus for one
     * plugin.
     */
    @NewProxy(version = 313)
    public static void autoDownloadPlugins() {
        MiraMorpheusHelper.startAutoDownload();
    }

    @NewProxy(version = 346)
    public static void forceDownload(String plugin) {
        XGPluginHelper.forceDownload(plugin);
    }

    @NewProxy(version = 386)
    public static void downloadImmediately(String plugin) {
        MiraMorpheusHelper.startImmediateDownload(plugin);
    }

    @NewProxy(version = 386)
    public static int getPluginState(String packageName) {
        // Returns the Morpheus status when a state object exists, else -1. For example, a package
        // Morpheus has no state for yields -1, never a real status.
        PluginState pluginState = MorpheusContext.queryState(packageName);
        if (pluginState != null) {
            return pluginState.getStatus();
        }
        return -1;
    }

    @NewProxy(version = 313)
    public static JSONArray getPatchInfos() {
        return HotfixManager.getPatchInfos();
    }

    @NewProxy(version = 313)
    public static float getCompatDensity() {
        return DensityCompat.getCompatDensity();
    }

    /**
     * Returns BaseApplication's getDeviceId_2 value, which is separate from the getDeviceId result
     * above.
     */
    @NewProxy(version = 313)
    public static String getImei() {
        return BaseApplication.getInst().getDeviceId_2();
    }

    /**
     * The API user agent comes from UserAgentAppConfig and the WebView one from UserAgent, as two
     * independent strings.
     */
    @NewProxy(version = 313)
    public static String getApiUserAgent() {
        return UserAgentAppConfig.getInstance().getUserAgent();
    }

    @NewProxy(version = 313)
    public static String getWebViewUserAgent() {
        return UserAgent.getUserAgent();
    }

    @NewProxy(version = 313)
    public static Class getAdsAppActivity() {
        return BaseApplication.getInst().getAdsAppActivity();
    }

    /**
     * The Hebei values live only in these static fields. They start null in each process and keep
     * the last value set until the process ends, with no locking around reads or writes.
     */
    private static String HEBEI_HOST_URL = null;
    private static String HEBEI_SESSION = null;

    @NewProxy(version = 313)
    public static String getHeBeiHostUrl() {
        return HEBEI_HOST_URL;
    }

    @NewProxy(version = 313)
    public static void setHeBeiHostUrl(String hostUrl) {
        HEBEI_HOST_URL = hostUrl;
    }

    @NewProxy(version = 313)
    public static String getHeBeiSession() {
        return HEBEI_SESSION;
    }

    @NewProxy(version = 313)
    public static void setHeBeiSession(String session) {
        HEBEI_SESSION = session;
    }

    @NewProxy(version = 313)
    public static void pluginMultiDexInstall(Context context) {
        PluginMultiDex.install(context);
    }

    /**
     * Defaults to true, so BaseMainHelper.onAppStart runs its update check on the hebei channel
     * unless setHebeiApkUpdate(false) is called first.
     */
    private static boolean HEBEI_APK_UPDATE = true;

    @NewProxy(version = 313)
    public static boolean isHebeiAPKUpdate() {
        return HEBEI_APK_UPDATE;
    }

    @NewProxy(version = 338)
    public static void setHebeiApkUpdate(boolean hebeiApkUpdate) {
        HEBEI_APK_UPDATE = hebeiApkUpdate;
    }

    @NewProxy(version = 360)
    public static void notifyPrivacyIsOK(boolean showTiktokToast) {
        PrivacyDialogUtils.INSTANCE.runPendingBlocks();
    }

    @NewProxy(version = 360)
    public static void clearPrivacyIsOK() {
        //do nothing
    }

    /**
     * Only addDidListener wraps the callback in BaseAppData.WeakCallback. removeDidListener and
     * containsDidListener pass the bare Function0, so BaseAppData decides how the two are matched.
     */
    @NewProxy(version = 360)
    public static void addDidListener(Function0<Boolean> callback) {
        BaseAppData.inst().addWeakCallback(new BaseAppData.WeakCallback(callback));
    }

    @NewProxy(version = 360)
    public static void removeDidListener(Function0<Boolean> callback) {
        BaseAppData.inst().removeCallback(callback);
    }

    @NewProxy(version = 360)
    public static boolean containsDidListener(Function0<Boolean> callback) {
        return BaseAppData.inst().hasCallback(callback);
    }

    @NewProxy(version = 360)
    public static String readClientUDID(Context context) {
        return HeaderUtils.getCachedClientUdid(context);
    }

    @NewProxy(version = 360)
    public static String updateUrl(Context context, String url) {
        return UserGrowthUtils.updateUrl(context, url);
    }

    /**
     * Returns a fixed true, and nothing is checked at run time; the same holds for the two support
     * checks below.
     */
    @NewProxy(version = 358)
    public static boolean isSupportFrontier() {
        return true;
    }

    @NewProxy(version = 356)
    public static boolean isSupportLongConnection() {
        return true;
    }

    @NewProxy(version = 394)
    public static boolean isSupportMigrateXLog() {
        return true;
    }

    /**
     * Wraps loggerWriter in a LoggerWriterAdapter and registers it as a Logger handler, so Logger
     * output is handed to it.
     */
    @NewProxy(version = 394)
    public static void migrateLoggerToXLog(ILoggerWriterWrapper loggerWriter) {
        Logger.registerLogHandler(new LoggerWriterAdapter(loggerWriter));
    }
}
