/* Stand-in for the outside SDK interface com.bytedance.ttnet.ITTNetDepend (app settings the network stack asks for); only the members this project overrides. */
package com.bytedance.ttnet;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public interface ITTNetDepend {
    int getAppId();

    boolean isCronetPluginInstalled();

    void onNetConfigUpdate(JSONObject config, boolean fromTNC);

    void onAppConfigUpdated(Context context, JSONObject config);

    String getCdnHostSuffix();

    ArrayList<String> getCookieFlushPathList();

    String executeGet(int maxLength, String url);

    void saveMapToProvider(Context context, Map<String, ?> map);

    int checkHttpRequestException(Throwable e, String[] urls);

    void monitorLogSend(String eventName, JSONObject json);

    int getProviderInt(Context context, String key, int defValue);

    String getProviderString(Context context, String key, String defValue);

    Context getContext();

    String getHostSuffix();

    void onShareCookieConfigUpdated(String shareCookieDomain);

    String getShareCookieMainDomain();

    void mobOnEvent(Context context, String tag, String label, JSONObject json);

    String[] getConfigServers();
}
