package com.alvabex.android.common.businesslib.common.monitor;

import com.alvabex.android.common.businesslib.legacy.webview.JsonUtils2;
import com.bytedance.framwork.core.monitor.MonitorUtils;

import org.json.JSONObject;

/**
 * The app's entry to the monitor SDK: API results, durations, events and error lines all go to
 * MonitorUtils as status events, status 0 for success and 1 for an error.
 */
public class MonitorLogger {
    private static final String SERVICE_API_ERROR = "api_error";
    private static final String SERVICE_API_ALL = "api_all";

    public static final MonitorSwitch monitorSwitch = MonitorSwitch.getInstance();

    /**
     * The monitor has no separate switch per log type here: every type is on once the app
     * settings have turned the monitor switch on.
     */
    public static boolean isEnabled(String logType) {
        return monitorSwitch.enabled;
    }

    public static void logError(long duration, long sendTime, String url, String ip, String traceCode,
                                int status, JSONObject extra) {
        MonitorUtils.monitorStatusRate(SERVICE_API_ERROR, status,
                putApiInfo(extra, duration, sendTime, url, ip, traceCode));
    }

    public static void logSuccess(long duration, long sendTime, String url, String ip, String traceCode,
                                  int status, JSONObject extra) {
        MonitorUtils.monitorStatusRate(SERVICE_API_ALL, status,
                putApiInfo(extra, duration, sendTime, url, ip, traceCode));
    }

    public static void monitorEvent(String serviceName, JSONObject category, JSONObject metric) {
        JSONObject json = new JSONObject();
        JsonUtils2.putSafe(json, "category", category);
        JsonUtils2.putSafe(json, "metric", metric);
        MonitorUtils.monitorStatusRate(serviceName, 0, json);
    }

    public static void monitorDuration(String serviceName, String key, float value) {
        JSONObject json = new JSONObject();
        JsonUtils2.putSafe(json, key, value);
        MonitorUtils.monitorStatusRate(serviceName, 0, json);
    }

    public static void logDuration(String serviceName, String key, long durationMs) {
        JSONObject json = new JSONObject();
        JsonUtils2.putSafe(json, key, durationMs);
        MonitorUtils.monitorStatusRate(serviceName, 0, json);
    }

    public static void sendMonitorLog(String logType, JSONObject json) {
        MonitorUtils.monitorStatusRate(logType, 0, json);
    }

    /**
     * The same as sendMonitorLog.
     */
    public static void monitorLogSend(String logType, JSONObject json) {
        sendMonitorLog(logType, json);
    }

    public static void reportError(String serviceName, String message) {
        JSONObject json = new JSONObject();
        JsonUtils2.putSafe(json, "message", message);
        MonitorUtils.monitorStatusRate(serviceName, 1, json);
    }

    /**
     * An error line under the given tag; the same as reportError.
     */
    public static void log(String tag, String message) {
        reportError(tag, message);
    }

    private static JSONObject putApiInfo(JSONObject extra, long duration, long sendTime, String url,
                                         String ip, String traceCode) {
        JsonUtils2.putSafe(extra, "duration", duration);
        JsonUtils2.putSafe(extra, "send_time", sendTime);
        JsonUtils2.putSafe(extra, "url", url);
        JsonUtils2.putSafe(extra, "ip", ip);
        JsonUtils2.putSafe(extra, "trace_code", traceCode);
        return extra;
    }
}
