/*
 * Forwards host and URL work to NetHostUtils: getters for the API, CDN, image and WebSocket hosts,
 * URL rewriting, and setters that take a URL and a path for each host kind. No state is kept here,
 * and every value lives in NetHostUtils.
 */
package com.alvabex.hostcommon.proxy.utils;

import com.alvabex.android.common.businesslib.common.network.NetHostUtils;

public class NetHostProxyUtils {

    @NewProxy(version = 313)
    public static String renameUrl(String url, String type) {
        return NetHostUtils.applyHost(url, type);
    }

    /**
     * envMode goes to NetHostUtils.resolveUrl as given, with no range check here.
     */
    @NewProxy(version = 356)
    public static String filterEnvironment(String url, int envMode) {
        return NetHostUtils.resolveUrl(url, envMode);
    }

    @NewProxy(version = 313)
    public static String renameDownloadUrl(String url) {
        return NetHostUtils.toCdnUrl(url);
    }

    @NewProxy(version = 313)
    public static String getHost() {
        return NetHostUtils.getApiHost();
    }

    @NewProxy(version = 313)
    public static String getCdnHost() {
        return NetHostUtils.getCdnHost();
    }

    @NewProxy(version = 356)
    public static String getWebSocketHost() {
        return NetHostUtils.getWebSocketHost();
    }

    @NewProxy(version = 313)
    public static String getImgHost() {
        return NetHostUtils.getImgHost();
    }

    /**
     * The Jiangsu launcher name is stored as NetHostUtils' external launch name.
     */
    @NewProxy(version = 313)
    public static void setJiangsuLauncherName(String jiangsuLauncherName) {
        NetHostUtils.setExternalLaunchName(jiangsuLauncherName);
    }

    /**
     * Each setter passes url and path together to the matching NetHostUtils setter, and the host
     * getters above return what NetHostUtils derives from them.
     */
    @NewProxy(version = 313)
    public static void setApiUrl(String url, String path) {
        NetHostUtils.setApiUrl(url, path);
    }

    @NewProxy(version = 313)
    public static void setImgUrl(String url, String path) {
        NetHostUtils.setImgUrl(url, path);
    }

    @NewProxy(version = 313)
    public static void setCdnUrl(String url, String path) {
        NetHostUtils.setCdnUrl(url, path);
    }

    @NewProxy(version = 356)
    public static void setWebSocketUrl(String url, String path) {
        NetHostUtils.setWebSocketUrl(url, path);
    }
}
