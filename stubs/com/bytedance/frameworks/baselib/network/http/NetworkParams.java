/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.http.NetworkParams (process-wide network hooks and settings); only the members this project calls, plus the setters/getters TTNetInit and the call use. */
package com.bytedance.frameworks.baselib.network.http;

import java.util.Map;

public final class NetworkParams {
    private static volatile ApiProcessHook<?> apiProcessHook;
    private static volatile MonitorProcessHook<?> monitorProcessHook;
    private static volatile String defaultUserAgent;

    private NetworkParams() {
    }

    /** Supplies common params and hears API results; the app gives one to TTNetInit. */
    public interface ApiProcessHook<T> {
        void handleApiError(String url, Throwable throwable, long time, T info);

        void handleApiOk(String url, long time, T info);

        Map<String, String> getCommonParamsByLevel(int level);

        String addRequestVertifyParams(String url, boolean appendHttpsParams, Object... extra);

        String addCommonParams(String url, boolean addSsParams);

        void putCommonParams(Map<String, String> params, boolean appendHttpsParams);

        void onTryInit();
    }

    /** Hears request samples for monitoring. */
    public interface MonitorProcessHook<T> {
        void monitorApiError(long duration, long sendTime, String url, String traceCode, T info, Throwable throwable);

        void monitorApiOk(long duration, long sendTime, String url, String traceCode, T info);
    }

    public interface CdnConnectionQualitySamplerHook {
        boolean cdnShouldSampling(String url);
    }

    public static void setApiProcessHook(ApiProcessHook<?> hook) {
        apiProcessHook = hook;
    }

    public static void setMonitorProcessHook(MonitorProcessHook<?> hook) {
        monitorProcessHook = hook;
    }

    /** Null: no CDN sampler hook is installed in this stand-in. */
    public static CdnConnectionQualitySamplerHook getCdnConnectionQualitySamplerHook() {
        return null;
    }

    public static void setDefaultUserAgent(String userAgent) {
        defaultUserAgent = userAgent;
    }

    public static String getDefaultUserAgent() {
        return defaultUserAgent;
    }

    /** No URL filter is configured here, so the URL is returned as given. */
    public static String filterUrl(String url) {
        return url;
    }

    /** Lets the API hook add its common params to the map; no-op without a hook. */
    public static void putCommonParams(Map<String, String> params, boolean appendHttpsParams) {
        ApiProcessHook<?> hook = apiProcessHook;
        if (hook != null && params != null) {
            hook.putCommonParams(params, appendHttpsParams);
        }
    }

    /** The URL with the API hook's common params appended; unchanged without a hook. */
    public static String addCommonParams(String url, boolean addSsParams) {
        ApiProcessHook<?> hook = apiProcessHook;
        if (hook == null || url == null) {
            return url;
        }
        String result = hook.addCommonParams(url, addSsParams);
        return result == null ? url : result;
    }

    @SuppressWarnings("unchecked")
    public static <T> void monitorApiSample(long duration, long sendTime, String url, String traceCode, T info) {
        MonitorProcessHook<T> hook = (MonitorProcessHook<T>) monitorProcessHook;
        if (hook != null) {
            hook.monitorApiOk(duration, sendTime, url, traceCode, info);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> void monitorApiError(long duration, long sendTime, String url, String traceCode, T info, Throwable throwable) {
        MonitorProcessHook<T> hook = (MonitorProcessHook<T>) monitorProcessHook;
        if (hook != null) {
            hook.monitorApiError(duration, sendTime, url, traceCode, info, throwable);
        }
    }
}
