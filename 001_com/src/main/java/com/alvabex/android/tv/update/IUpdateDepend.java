/*
 * Declares what the update flow needs from its host app: channel and version settings, network
 * state, HTTP responses, download, install, bound-app handling, toasts, analytics events, duration
 * monitoring and the update activity intent. The update dialog reaches it through
 * UpdateHelper.getDepend().
 */
package com.alvabex.android.tv.update;

import android.content.Context;
import android.content.Intent;

import com.alvabex.android.tv.hostbase.service.update.IUpdateHelper;

import java.io.File;

import org.json.JSONObject;

public interface IUpdateDepend {

    String getChannel();

    int getLastVersion();

    boolean getCheckChannelEnabled();

    String getStringAppName();

    String getUrl();

    int getUpdateVersionCode();

    /**
     * UpdateDialog joins this value and the helper's five-version code with a space to form the
     * current_version analytics value.
     */
    int getManifestVersionCode();

    String getPackageName();

    boolean getUpdateVideoPauseEnabled();

    boolean isNetworkOn();

    IUpdateHelper.OnVersionRefreshListener getRefreshListener();

    String getResp(String url);

    void installApk4Upgrade(Context context, File file);

    void handleBindAppOpen(Context context, String intentUrl);

    int checkApiException(Context context, Throwable e);

    /**
     * Takes many positional boolean flags, so callers must keep their order exactly.
     */
    long downloadUrlLink(String url,
                         String filename,
                         Context context,
                         boolean continuable,
                         boolean allowProxy,
                         boolean expectedSize,
                         boolean messagePipeline,
                         JSONObject json);

    String interceptDownloadUrl(String originalDownloadUrl);

    boolean isBindAppDownloadSuccess(Context context, String packageName);

    void toast(Context context, String msg);

    /**
     * UpdateDialog passes the params as alternating key and value strings, for example "force",
     * "1".
     */
    void onEventV3(String event, String... params);

    void onEventV3(String event, JSONObject json);

    void monitorDuration(String action, String versionName, float time);

    Intent getUpdateActivityIntent(Context context);
}
