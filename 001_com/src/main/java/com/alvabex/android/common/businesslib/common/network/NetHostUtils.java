/*
 * Rewrites request URLs onto the hosts and schemes the app should use, and keeps the chosen API,
 * image, CDN and WebSocket hosts in static fields backed by a shared-preferences file. Class
 * loading restores those hosts from the file, the set* methods check and save new ones, and the
 * get* methods fall back to ChannelConfig defaults when no override is held. resolveUrl and
 * rewriteHost sort a URL by kind and hand it to applyHost. applyHost swaps in the host and picks
 * http or https from settings, the URL text and the channel. Channel checks for hebei, Jiangsu and
 * Sichuan builds then adjust the scheme and the query string.
 */
package com.alvabex.android.common.businesslib.common.network;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.frameworks.baselib.network.http.util.URIUtils;
import com.alvabex.android.common.businesslib.channel.ChannelConfig;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.misc.DevConfig;
import com.alvabex.android.common.businesslib.common.misc.ServerTimeSync;
import com.alvabex.android.common.businesslib.common.misc.SettingsStore;
import com.alvabex.android.common.businesslib.common.monitor.MonitorLogger;
import com.alvabex.android.common.businesslib.legacy.util.ChannelUtils;
import com.pluto.Pluto;
import com.ss.android.common.applog.NetUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetHostUtils {
    // Paths routed through the API host even when their host is not in the API host map
    private static final List<String> apiPaths = new ArrayList();
    /**
     * Overrides loaded at class init or set by the set* methods. A null or empty value makes the
     * matching getter use the ChannelConfig default. applyHost honours a saved scheme only when it
     * is exactly "http" or "https".
     */
    private static String apiHost;
    private static String apiSchema;
    private static String imgHost;
    private static String imgSchema;
    private static String cdnHost;
    private static String cdnSchema;
    private static String webSocketHost;
    private static String externalLaunchName = "";
    /**
     * Starts at class-load time, so the first HTTPS recovery in shouldUseHttp waits one full
     * configured gap after the class loads.
     */
    private static long lastHttpsRecoverTime = SystemClock.elapsedRealtime();
    /**
     * Compiled lazily by the first applyHost call. Group 1 is the host and group 2 is everything
     * after the first slash that follows it.
     */
    private static Pattern urlPattern;
    /**
     * Built once on first use and never rebuilt, so it holds the API host current at that moment.
     * A later setApiUrl does not add the new host.
     */
    private static Map<String, String> apiHostMap;
    /**
     * True only on the Sichuan channel, and only when the external detail activity resolves on
     * this device. It decides whether resolveUrl appends that launch name.
     */
    public static final boolean detailActivityAvailable;

    static {
        apiPaths.add("/video/fplay/1/");
        detailActivityAvailable = isSichuanChannel() && BaseApplication.getInst().getPackageManager().resolveActivity(new Intent().setClassName("tv.icntv.ott", "com.istv.ui.app.detailott.detail.DetailActivity"), 0) != null;
        // Read during class initialization, before any getter can run, so the getters see restored
        // values from their first call.
        SharedPreferences sharedPreferences = Pluto.getSharedPreferences(BaseApplication.getInst(), "host_domain_info", 0);
        String string = sharedPreferences.getString("channel_ptype", "");
        String str = "channeltype:" + string;
        // Saved hosts are only reused when they were stored for the current channel and package type
        if (TextUtils.isEmpty(string) || !string.equals(BaseApplication.getInst().getChannel() + ChannelConfig.packageType)) {
            // A mismatch, or no stored type, wipes every saved host. Only setApiUrl writes
            // channel_ptype, so hosts saved by the other setters come back after a restart only
            // once an API host has also been saved for this channel.
            sharedPreferences.edit().clear().apply();
        } else {
            apiHost = sharedPreferences.getString("api_host", null);
            apiSchema = sharedPreferences.getString("api_schema", null);
            imgHost = sharedPreferences.getString("img_host", null);
            imgSchema = sharedPreferences.getString("img_schema", null);
            cdnHost = sharedPreferences.getString("cdn_host", null);
            cdnSchema = sharedPreferences.getString("cdn_schema", null);
            webSocketHost = sharedPreferences.getString("web_socket_host", null);
            webSocketSchema = sharedPreferences.getString("web_socket_schema", null);
        }
    }

    /**
     * Declared after the static block but with no initializer, so the value the block assigns is
     * kept.
     */
    private static String webSocketSchema;

    public static String appendCommonParams(String url) {
        Map<String, String> params = new HashMap<String, String>();
        NetUtil.putCommonParams(params, true);
        List pairs = new ArrayList();
        List<String> excludedKeys = Arrays.asList("openudid", "oaid", "cdid");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (excludedKeys.contains(entry.getKey())) {
                continue;
            }
            pairs.add(new Pair(entry.getKey(), entry.getValue()));
        }
        StringBuilder builder = new StringBuilder(url);
        if (url.indexOf('?') < 0) {
            builder.append("?");
        } else {
            builder.append("&");
        }
        builder.append(NetworkUtils.format(pairs, "UTF-8"));
        return builder.toString();
    }

    public static String applyHost(String host, String url) {
        if (urlPattern == null) {
            urlPattern = Pattern.compile("http[s]*://([^/]+)/(.*)");
        }
        Matcher matcher = urlPattern.matcher(url);
        if (matcher.find()) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // For the API host the checks form a chain. Forced http wins, then passport URLs get
            // https, then the domain path returns early, then a valid saved scheme applies, and
            // https is the last choice.
            if (host.equals(getApiHost())) {
                if (shouldUseHttp(url)) {
                    scheme = "http";
                } else if (containsPassport(url)) {
                    scheme = "https";
                } else if (isDomainPath(uri.getPath())) {
                    if (!TextUtils.isEmpty(getApiHost()) && getApiHost().endsWith(".partner.example")) {
                        // The domain lookup URL is rebuilt from the path alone, so the original
                        // query is dropped and only the common parameters are sent.
                        return appendCommonParams("https://api.example" + uri.getPath());
                    }
                    return appendCommonParams("http://" + getApiHost() + uri.getPath());
                } else if (isHttpScheme(apiSchema)) {
                    scheme = apiSchema;
                } else {
                    scheme = "https";
                }
                // Runs after the chain above, so the settings fallback can turn even a passport
                // URL back to http.
                if (url.contains("/service/settings/v2/") && AppSettings.getInstance().settingsFallbackHttp.enable()) {
                    scheme = "http";
                }
            } else if (host.equals(getImgHost())) {
                // For image and CDN hosts each check overrides the one before it. A URL containing
                // "passport" therefore ends on https, whatever the saved scheme or forced http
                // say.
                if (isHttpScheme(imgSchema)) {
                    scheme = imgSchema;
                }
                if (shouldUseHttp(url)) {
                    scheme = "http";
                }
                if (containsPassport(url)) {
                    scheme = "https";
                }
            } else if (host.equals(getCdnHost())) {
                if (isHttpScheme(cdnSchema)) {
                    scheme = cdnSchema;
                }
                if (shouldUseHttp(url)) {
                    scheme = "http";
                }
                if (containsPassport(url)) {
                    scheme = "https";
                }
            }
            // Applies to every host and overrides all scheme choices above.
            if ("hebei".equals(BaseApplication.getInst().getChannel())) {
                scheme = "http";
            }
            // Hosts other than the API, image and CDN hosts keep the scheme the URL already had.
            return scheme + "://" + host + "/" + matcher.group(2);
        } else if (Logger.debug()) {
            Logger.d("TTNET-NetHostUtils", "url: " + url);
        }
        return url;
    }

    /**
     * Decides whether plain http is forced, and may end the server-time check as a side effect.
     * Once the check is active and at least checkHttpDownGradeTimeGap seconds have passed since
     * the last recovery (60 gives 60000 ms), the timer restarts and HTTPS is recovered. The check
     * is read again afterwards, so a recovery made here can already turn the result to false. A
     * URL containing "passport" never gets http.
     */
    public static boolean shouldUseHttp(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        boolean timeCheckActive = ServerTimeSync.isTimeCheckActive();
        if (timeCheckActive && SystemClock.elapsedRealtime() - lastHttpsRecoverTime >= ((long) (AppSettings.getInstance().checkHttpDownGradeTimeGap.get().intValue() * 1000))) {
            lastHttpsRecoverTime = SystemClock.elapsedRealtime();
            ServerTimeSync.recoverHttpsRequest();
        }
        return (AppSettings.getInstance().forceHttp.enable() || BoeHelper.isBoeEnabled() || SettingsStore.getInstance().getBoolean("force_http", false) || ServerTimeSync.isTimeCheckActive()) && !url.contains("passport");
    }

    private static boolean containsPassport(String thirdParty) {
        if (TextUtils.isEmpty(thirdParty)) {
            return false;
        }
        return thirdParty.contains("passport");
    }

    /**
     * Matches only this exact path. A missing final slash or any other difference does not match.
     */
    private static boolean isDomainPath(String path) {
        return "/vapp/tv/get_domain/v1/".equals(path);
    }

    /**
     * Null, empty or any other value, such as "HTTPS" or "ws", counts as no scheme and leaves the
     * caller's default in place.
     */
    private static boolean isHttpScheme(String schema) {
        if (TextUtils.isEmpty(schema)) {
            return false;
        }
        if (schema.equals("http") || schema.equals("https")) {
            return true;
        }
        return false;
    }

    private static Map<String, String> getApiHostMap() {
        if (apiHostMap == null) {
            apiHostMap = new HashMap<String, String>();
            apiHostMap.put("log.snssdk.com", "api");
            apiHostMap.put("applog.snssdk.com", "api");
            apiHostMap.put("lf.snssdk.com", "api");
            apiHostMap.put("ichannel.snssdk.com", "api");
            apiHostMap.put("security.snssdk.com", "api");
            apiHostMap.put("ib.snssdk.com", "api");
            apiHostMap.put("mon.snssdk.com", "api");
            apiHostMap.put("mssdk.snssdk.com", "api");
            apiHostMap.put("monsetting.toutiao.com", "api");
            apiHostMap.put("mon.toutiao.com", "api");
            apiHostMap.put("isub.snssdk.com", "api");
            apiHostMap.put("abtest-ch.snssdk.com", "api");
            apiHostMap.put(ChannelConfig.getApiHost(), "api");
            apiHostMap.put(NetHostUtils.getApiHost(), "api");
            apiHostMap.put("gecko.snssdk.com", "api");
            apiHostMap.put("mssdk.bytedance.com", "api");
            apiHostMap.put("abtest-ch.snssdk.com", "api");
            // Extra hosts from settings get the same "api" type, so their URLs are routed like the
            // fixed entries.
            Iterator it = ((Set) AppSettings.getInstance().appHostMapping.get()).iterator();
            while (it.hasNext()) {
                ((Map) apiHostMap).put(it.next(), "api");
            }
        }
        return apiHostMap;
    }

    /**
     * Rewrites url by type. Type 0 moves API traffic onto the current API host, type 1 moves image
     * URLs onto the image host only on the hebei channel, and other types go straight to the
     * channel-wide steps. Every exception is caught, so the method never throws and returns url as
     * rewritten so far. Null or empty input comes back as given.
     */
    public static String resolveUrl(String url, int type) {
        try {
            if (StringUtils.isEmpty(url)) {
                return url;
            }
            try {
                URI uri = URIUtils.safeCreateUri(url);
                String host = uri.getHost();
                String path = uri.getPath();
                String hostType = null;
                // A URL qualifies when its host maps to "api" or its path contains any entry of
                // apiPaths. Other URLs keep their host.
                if (type == 0) {
                    if (getApiHostMap() != null) {
                        hostType = getApiHostMap().get(host);
                    }
                    boolean pathMatch = false;
                    Iterator<String> it = apiPaths.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        String next = it.next();
                        if (path.contains(next)) {
                            pathMatch = true;
                            break;
                        }
                    }
                    if ("api".equals(hostType) || pathMatch) {
                        // On the Wasu channel, play and open-API paths get the channel name put
                        // before every channel value. For example "channel=abc" becomes
                        // "channel=<channelName>-abc".
                        if (ChannelUtils.isWasuChannel() && !TextUtils.isEmpty(path) && (path.contains("/video/openapi/") || path.contains("/video/play/1/toutiao/") || path.contains("/video/fplay/1/"))) {
                            String channelHead = ChannelConfig.channelName + "-";
                            if (!TextUtils.isEmpty(ChannelConfig.channelName)) {
                                url = url.replace("channel=", "channel=" + channelHead);
                            }
                        }
                        if (DevConfig.isDebugEnabled() && BoeHelper.isWasuHostEnabled()) {
                            url = applyHost("api.partner.example", url);
                        } else {
                            url = applyHost(NetHostUtils.getApiHost(), url);
                        }
                        // Staging replaces only the first match of the API host text, and leaves
                        // ignored paths and passport paths alone.
                        if (BoeHelper.isBoeEnabled() && !BoeHelper.isIgnoredPath(path) && !path.contains("passport")) {
                            url = url.replaceFirst(NetHostUtils.getApiHost(), "boe.staging.example");
                        }
                    }
                } else if (type == 1) {
                    if ("hebei".equals(BaseApplication.getInst().getChannel())) {
                        if (url.contains("-sign.")) {
                            url = applyHost(ChannelConfig.getTestImgHost(), url);
                        } else {
                            url = applyHost(getImgHost(), url);
                        }
                    }
                }
            } catch (Throwable t) {
                // ignore
            }
            if ("hebei".equals(BaseApplication.getInst().getChannel())) {
                // Replaces every "https" in the string, including any in the path or query, not
                // only the scheme.
                url = url.replace("https", "http");
            }
            StringBuilder builder = new StringBuilder(url);
            Logger.d("NetHostUtils", "url=" + url);
            // Only these two channels get external_launch_name. The joiner follows the same "?" or
            // "&" rule as appendCommonParams.
            if (isJiangsuChannel() || isSichuanChannel()) {
                if (url.indexOf('?') < 0) {
                    builder.append("?");
                } else {
                    builder.append("&");
                }
                if (isJiangsuChannel()) {
                    // Dots become dashes, so a launch name "a.b.c" is sent as "a-b-c".
                    builder.append("external_launch_name=" + externalLaunchName.replace(".", "-"));
                } else if (detailActivityAvailable) {
                    builder.append("external_launch_name=detailott-detail-DetailActivity");
                }
                url = builder.toString();
            }
        } catch (Throwable ignored) {
            // ignore
        }
        return url;
    }

    /**
     * Read by each later resolveUrl call on the Jiangsu channels. It starts as an empty string.
     */
    public static void setExternalLaunchName(String name) {
        externalLaunchName = name;
    }

    public static boolean isSichuanChannel() {
        return "joyu_sichuan".equals(BaseApplication.getInst().getChannel());
    }

    public static boolean isJiangsuChannel() {
        return "joyu_jiangsu".equals(BaseApplication.getInst().getChannel()) || "joyu_jiangsu_newtv".equals(BaseApplication.getInst().getChannel());
    }

    public static boolean isAnhuiChannel() {
        return "joyu_anhui".equals(BaseApplication.getInst().getChannel());
    }

    /**
     * Each of these getters prefers the saved override and falls back to the channel default when
     * the override is null or empty.
     */
    public static String getApiHost() {
        if (!TextUtils.isEmpty(apiHost)) {
            return apiHost;
        }
        return ChannelConfig.getApiHost();
    }

    public static String getImgHost() {
        if (!TextUtils.isEmpty(imgHost)) {
            return imgHost;
        }
        return ChannelConfig.getImgHost();
    }

    public static String getCdnHost() {
        if (!TextUtils.isEmpty(cdnHost)) {
            return cdnHost;
        }
        return ChannelConfig.getCdnHost();
    }

    /**
     * Ignores any saved CDN override. rewriteHost uses it for cover URLs.
     */
    public static String getDefaultCdnHost() {
        return ChannelConfig.getCdnHost();
    }

    public static String getWebSocketHost() {
        if (!TextUtils.isEmpty(webSocketHost)) {
            return webSocketHost;
        }
        return ChannelConfig.getWebSocketHost();
    }

    /**
     * Builds a URI only to check that schema and host form a valid one. On failure nothing changes
     * and the error is reported. On success the fields and the preferences are updated together,
     * the disk write runs asynchronously through apply, and the current channel and package type
     * are stored with them.
     */
    public static void setApiUrl(String schema, String host) {
        try {
            new URI(schema + "://" + host);
            apiHost = host;
            apiSchema = schema;
            Pluto.getSharedPreferences(BaseApplication.getInst(), "host_domain_info", 0).edit().putString("api_host", apiHost).putString("api_schema", apiSchema).putString("channel_ptype", BaseApplication.getInst().getChannel() + ChannelConfig.packageType).apply();
        } catch (Exception e) {
            MonitorLogger.reportError("intercept_api", e.toString());
            String msg = "setApiUrl:" + e.toString();
        }
    }

    /**
     * Same check as setApiUrl, but the channel and package type are not written. The saved value
     * is only restored under a channel_ptype that setApiUrl has already saved.
     */
    public static void setImgUrl(String schema, String host) {
        try {
            new URI(schema + "://" + host);
            imgHost = host;
            imgSchema = schema;
            Pluto.getSharedPreferences(BaseApplication.getInst(), "host_domain_info", 0).edit().putString("img_host", imgHost).putString("img_schema", imgSchema).apply();
        } catch (Exception e) {
            MonitorLogger.reportError("intercept_img", e.toString());
            String msg = "setImgUrl " + e.toString();
        }
    }

    public static void setCdnUrl(String schema, String host) {
        try {
            new URI(schema + "://" + host);
            cdnHost = host;
            cdnSchema = schema;
            Pluto.getSharedPreferences(BaseApplication.getInst(), "host_domain_info", 0).edit().putString("cdn_host", cdnHost).putString("cdn_schema", cdnSchema).apply();
        } catch (Exception e) {
            MonitorLogger.reportError("intercept_cdn", e.toString());
            String msg = "setCdnUrl " + e.toString();
        }
    }

    public static void setWebSocketUrl(String schema, String host) {
        try {
            URI uri = new URI(schema + "://" + host);
            webSocketHost = host;
            webSocketSchema = schema;
            Pluto.getSharedPreferences(BaseApplication.getInst(), "host_domain_info", 0).edit().putString("web_socket_host", webSocketHost).putString("web_socket_schema", webSocketSchema).apply();
        } catch (Exception e) {
            MonitorLogger.reportError("intercept_web_socket", e.toString());
            String msg = "setWebSocketUrl " + e;
        }
    }

    public static String toCdnUrl(String url) {
        return rewriteHost(url, false);
    }

    /**
     * Does nothing unless the interceptCdnHost setting is on. Cover URLs go to the default CDN
     * host and other URLs to the current CDN host. On hebei, URLs containing "-sign." go to the
     * test image host whatever isCover says. Exceptions leave url as it stood.
     */
    public static String rewriteHost(String url, boolean isCover) {
        if (!AppSettings.getInstance().interceptCdnHost.enable()) {
            return url;
        }
        try {
            if (!TextUtils.isEmpty(url)) {
                if ("hebei".equals(BaseApplication.getInst().getChannel())) {
                    if (url.contains("-sign.")) {
                        url = applyHost(ChannelConfig.getTestImgHost(), url);
                    } else {
                        url = applyHost(getCdnHost(), url);
                    }
                } else if (isCover) {
                    url = applyHost(getDefaultCdnHost(), url);
                } else {
                    url = applyHost(getCdnHost(), url);
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return url;
    }
}
