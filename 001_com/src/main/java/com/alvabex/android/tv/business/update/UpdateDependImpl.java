/*
 * Adapts the update library's IUpdateDepend contract to this app, so the update flow can reach
 * downloads, settings, event logging, networking, app identity and APK installation through one
 * object. Most methods are single-line delegations to app-wide helpers, and the class keeps no
 * per-call state beyond its eagerly created shared instance. The two bound-app download methods
 * apply the same completion test before answering or opening the file. The upgrade install path
 * splits by channel: one channel calls a silent installer, and every other channel starts the
 * system installer through a view intent.
 */
package com.alvabex.android.tv.business.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.bytedance.common.utility.StringUtils;
import com.bytedance.module.container.AppServiceManager;
import com.silentinstall.client.binding.SilentInstallClient;
import com.alvabex.android.common.businesslib.channel.ChannelConfig;
import com.alvabex.android.common.businesslib.common.app.BaseAppData;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.misc.HttpUtils;
import com.alvabex.android.common.businesslib.common.monitor.MonitorLogger;
import com.alvabex.android.common.businesslib.common.network.NetHostUtils;
import com.alvabex.android.common.businesslib.common.network.NetworkUtilsCompat2;
import com.alvabex.android.common.businesslib.legacy.webview.WebViewHelper;
import com.alvabex.android.foundation.download.download.DownloadInfo;
import com.alvabex.android.foundation.download.download.DownloadService;
import com.alvabex.android.foundation.download.download.DownloadUtils;
import com.alvabex.android.tv.hostbase.service.update.IUpdateHelper;
import com.alvabex.android.tv.hostbase.service.update.IUpdateService;
import com.alvabex.android.tv.update.IUpdateDepend;
import com.alvabex.hostcommon.proxy.common.applog.AppLogCompat;
import com.alvabex.hostcommon.proxy.utils.HostApplicationUtils;
import com.alvabex.hostcommon.proxy.utils.ToastUtils;

import java.io.File;

import org.json.JSONObject;

public class UpdateDependImpl implements IUpdateDepend {
    /**
     * Created at class load and never replaced, so every getInstance caller, including the module
     * that registers this object as the update depend, receives the same object.
     */
    private static UpdateDependImpl sInstance = new UpdateDependImpl();

    public static UpdateDependImpl getInstance() {
        return sInstance;
    }

    @Override
    public boolean isBindAppDownloadSuccess(Context context, String url) {
        // The download record is looked up by URL. A missing record or an empty filePath counts as
        // not downloaded, whatever the stored status is.
        DownloadInfo info = DownloadService.getInstance(context).queryDownloadInfo(url);
        if (info != null && !StringUtils.isEmpty(info.filePath)) {
            File file = new File(info.filePath);
            // status 8: download finished
            if (info.status == 8 && file.exists()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handleBindAppOpen(Context context, String url) {
        // This repeats the success test from isBindAppDownloadSuccess. When the download is not
        // complete or the file is gone, the method returns without doing anything.
        DownloadInfo info = DownloadService.getInstance(context).queryDownloadInfo(url);
        if (info != null && !StringUtils.isEmpty(info.filePath)) {
            File file = new File(info.filePath);
            if (info.status == 8 && file.exists()) {
                // FLAG_ACTIVITY_NEW_TASK is passed because the given Context may not be an
                // Activity.
                DownloadUtils.openDownloaded(context, info.id, Intent.FLAG_ACTIVITY_NEW_TASK);
                return;
            }
        }
    }

    @Override
    public long downloadUrlLink(String url, String from, Context context, boolean autoInstall, boolean wifiOnly, boolean allowResume, boolean downloadSilently, JSONObject extraInfo) {
        // The URL and all flags are forwarded unchanged to WebViewHelper, and its long result is
        // returned as is.
        return WebViewHelper.openUrl(url, from, context, autoInstall, wifiOnly, allowResume, downloadSilently, extraInfo);
    }

    @Override
    public Intent getUpdateActivityIntent(Context context) {
        // The intent is resolved through the service container instead of being built here.
        // UpdateModuleContext answers it with an intent for UpdateActivity.
        return AppServiceManager.get(IUpdateService.class).getUpdateActivityIntent(context);
    }

    @Override
    public int checkApiException(Context context, Throwable e) {
        return HttpUtils.getErrorCode(context, e);
    }

    @Override
    public void onEventV3(String tag, String... param) {
        AppLogCompat.onEventV3(tag, param);
    }

    @Override
    public void onEventV3(String tag, JSONObject json) {
        AppLogCompat.onEventV3(tag, json);
    }

    @Override
    public void toast(Context context, String msg) {
        ToastUtils.showCenterToast(context, msg);
    }

    @Override
    public boolean isNetworkOn() {
        return NetworkUtilsCompat2.isNetworkAvailable();
    }

    @Override
    public int getManifestVersionCode() {
        return HostApplicationUtils.getManifestVersionCode();
    }

    @Override
    public int getUpdateVersionCode() {
        return HostApplicationUtils.getUpdateVersionCode();
    }

    @Override
    public String getPackageName() {
        return BaseApplication.getInst().getPackageName();
    }

    @Override
    public String getStringAppName() {
        return BaseApplication.getInst().getAppName();
    }

    @Override
    public String getChannel() {
        return BaseApplication.getInst().getChannel();
    }

    @Override
    public boolean getCheckChannelEnabled() {
        return AppSettings.getInstance().checkChannelEnabled.enable();
    }

    @Override
    public boolean getUpdateVideoPauseEnabled() {
        return AppSettings.getInstance().updateVideoPause.enable();
    }

    @Override
    public int getLastVersion() {
        // Reads the version code recorded in settings data. Unlike getManifestVersionCode, it does
        // not come from the installed package.
        return BaseAppData.inst().getSettingsVersionCode();
    }

    @Override
    public String interceptDownloadUrl(String url) {
        return NetHostUtils.toCdnUrl(url);
    }

    @Override
    public String getUrl() {
        // The host comes from ChannelConfig at call time, so a channel-specific API host changes
        // the check endpoint. With host H, the result is https, then H, then the fixed
        // check_version v6 path.
        return "https://" + ChannelConfig.getApiHost() + "/check_version/v6/";
    }

    @Override
    public String getResp(String url) {
        // The -1 argument is passed through to NetworkUtilsCompat2 unchanged.
        return NetworkUtilsCompat2.getString(-1, url);
    }

    @Override
    public void monitorDuration(String metricName, String metricKey, float value) {
        MonitorLogger.monitorDuration(metricName, metricKey, value);
    }

    @Override
    public IUpdateHelper.OnVersionRefreshListener getRefreshListener() {
        // BaseAppData itself serves as the version-refresh listener, so refresh callbacks land on
        // the app data singleton.
        return BaseAppData.inst();
    }

    /**
     * Returns false without trying when the context is null or the path is empty. Any Throwable
     * from the silent installer, including linkage errors, is swallowed and also reported as
     * false.
     */
    private static boolean installSilently(Context context, String apkPath) {
        boolean succ = false;
        if (context != null && !TextUtils.isEmpty(apkPath)) {
            try {
                succ = SilentInstallClient.getInstance(context).installApk(apkPath);
            } catch (Throwable th) {
                // Nothing to do
                succ = false;
            }
        }
        return succ;
    }

    @Override
    public void installApk4Upgrade(Context context, File mVersionFile) {
        // The Anhui channel takes the silent route only, and the boolean result of that route is
        // not used here.
        if (NetHostUtils.isAnhuiChannel()) {
            installSilently(context, mVersionFile.getPath());
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority must match a FileProvider declared in the manifest as package name
                // plus .fileprovider. If it does not, getUriForFile throws
                // IllegalArgumentException, and that call sits outside the try below.
                Uri apkUri = FileProvider.getUriForFile(context, getPackageName() + ".fileprovider", mVersionFile);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(mVersionFile), "application/vnd.android.package-archive");
            }
            // Only failures from starting the activity are caught, for example when no installer
            // activity exists. The update flow gets no signal that the install did not start.
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                // Nothing to do
            }
        }
    }
}
