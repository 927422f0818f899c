package com.bytedance.urgent;

import android.net.Uri;
import android.text.TextUtils;

import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.network.NetHostUtils;

import org.json.JSONObject;

/**
 * Hosts and urls for the urgent requests, taken from the host's DeviceInfo.
 */
class UrlHelper {

    static String getHost() {
        return UrgentManager2.sProvider.getApiHost();
    }

    /**
     * Rewrites a server-given url as the app rewrites its own, so it stays on its kind of host: a
     * url that NetHostUtils puts on the API host (its API and SDK hosts, its API paths) goes there,
     * any other (a download) onto the host's CDN host, keeping path and query. Empty urls are
     * returned as they are.
     */
    static String resolveUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String apiUrl = NetHostUtils.resolveUrl(url, 0);
        if (getHost().equals(Uri.parse(apiUrl).getAuthority())) {
            return apiUrl;
        }
        return NetHostUtils.applyHost(UrgentManager2.sProvider.getCdnHost(), url);
    }

    /**
     * Applies the "app" block of a successful settings response to AppSettings at once, so the
     * url rewriting switches the urgent requests read (enable_url_replace_host,
     * intercept_host_config) follow the server in this process too. Anything unreadable is
     * ignored.
     */
    static void cacheSettings(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (!"success".equals(json.optString("message"))) {
                return;
            }
            JSONObject data = json.optJSONObject("data");
            JSONObject app = data != null ? data.optJSONObject("app") : null;
            if (app != null) {
                AppSettings.getInstance().updateSettingsFromServer(app);
            }
        } catch (Throwable e) {
            HttpUtils.logDebug("cacheSettings failed: " + e.getMessage());
        }
    }
}
