/*
 * Starts a download for a URL through either the app's own download manager or the system one,
 * falling back to an ACTION_VIEW intent, and resolves a WebView user agent string. The user agent
 * is cached in static fields that all callers share, and a temporary WebView is built at most once
 * per process to probe it when the other sources give nothing.
 */
package com.alvabex.android.common.businesslib.legacy.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bytedance.common.util.JellyBeanMR1V17Compat;
import com.bytedance.common.utility.StringUtils;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.legacy.download.DownloadTaskHelper;
import com.alvabex.android.common.businesslib.legacy.download.SystemDownloadHelper;
import com.alvabex.android.foundation.network.Header;

import java.util.List;

import org.json.JSONObject;

public class WebViewHelper {

    /**
     * Set before the one-time probe with a temporary WebView, so the probe is never retried, even
     * when it threw.
     */
    private static boolean userAgentProbed;
    private static String userAgent;

    @Deprecated
    protected static void parseLabel(Context context, JSONObject jsonImg) {
        if (context == null || jsonImg == null) {
            return;
        }

        try {
            String label = jsonImg.optString("label");
            JSONObject extJson = jsonImg.optJSONObject("ext_json");
            if (!StringUtils.isEmpty(label)) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Convenience form that passes no encoding, no headers and useThread false.
     */
    public static long openUrl(String url, String filename, Context context,
            boolean wifiRecommended, boolean show, boolean cache,
            boolean autoInstall, JSONObject extra) {
        return openUrl(url, filename, context, wifiRecommended, null, null, show, cache,
                autoInstall, false, extra);
    }

    /**
     * Returns the download id when a manager accepts the task (id >= 0), and -1 otherwise,
     * including for an empty url, for a null context and for a URL handed to another app by
     * intent. The allowInsideDownloadManager setting picks exactly one route: the in-app manager
     * with no further fallback, or the system manager followed by the intent.
     */
    public static long openUrl(String url, String filename, Context context, boolean wifiRecommended,
            String encoding, List<Header> headers, boolean show, boolean cache,
            boolean autoInstall, boolean useThread, JSONObject extra) {
        if (!StringUtils.isEmpty(url) && context != null) {
            parseLabel(context, extra);

            if (AppSettings.getInstance().allowInsideDownloadManager.enable()) {
                long id = DownloadTaskHelper.addDownloadTask(url, filename, wifiRecommended, context,
                        encoding, headers, show, cache, autoInstall);

                if (id >= 0) {
                    return id;
                }
            } else {
                if (Build.VERSION.SDK_INT >= 9) {
                    long githubDownload = SystemDownloadHelper.addSystemDownloadTask(url, filename, wifiRecommended, context,
                            encoding, headers, show);
                    if (githubDownload >= 0) {
                        return githubDownload;
                    }
                }

                // Reached when the system download is skipped or returns a negative id; even when
                // the activity starts, the method still returns -1 below.
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } catch (Exception e) {
                    // no applications installed to handle the action, ignore...
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Tries, in order, the given WebView's settings, the cached value, the platform default from
     * JellyBeanMR1V17Compat, and then a temporary WebView. The default lookup always overwrites
     * the cache, even with an empty value, and the final result can be null or empty when every
     * source fails.
     */
    public static String getUserAgent(Context context, WebView webView) {
        if (webView != null) {
            String s = webView.getSettings().getUserAgentString();
            if (!StringUtils.isEmpty(s)) {
                userAgent = s;
                return s;
            }
        }
        if (!StringUtils.isEmpty(userAgent)) {
            return userAgent;
        }
        userAgent = JellyBeanMR1V17Compat.getWebViewDefaultUserAgent(context);
        if (!StringUtils.isEmpty(userAgent)) {
            return userAgent;
        }
        // can't get system-level webview user agent, create temp webview and get user agent
        if (!userAgentProbed && webView == null && context != null && context instanceof Activity) {
            userAgentProbed = true;
            // Any Throwable here is swallowed and userAgent keeps its earlier value, which may be
            // null or empty.
            try {
                WebView tmp = new WebView(context);
                WebSettings webSettings = tmp.getSettings();
                if (webSettings != null) {
                    webSettings.setSavePassword(false);
                }
                userAgent = tmp.getSettings().getUserAgentString();
                tmp.destroy();
            } catch (Throwable ignore) {
            }
        }
        return userAgent;
    }

}
