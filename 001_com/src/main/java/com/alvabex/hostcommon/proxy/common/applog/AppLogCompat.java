package com.alvabex.hostcommon.proxy.common.applog;

import com.alvabex.android.common.businesslib.legacy.webview.JsonUtils2;
import com.alvabex.hostcommon.proxy.utils.NewProxy;
import com.ss.android.common.lib.AppLogNewUtils;

import org.json.JSONObject;

/**
 * Sends v3 events to AppLog.
 */
public class AppLogCompat {

    @NewProxy(version = 313)
    public static void onEventV3(String event, JSONObject params) {
        AppLogNewUtils.onEventV3(event, params);
    }

    /**
     * keyValues holds keys and values in turn, e.g. "reason", "timeout"; a last key without a
     * value is dropped.
     */
    @NewProxy(version = 313)
    public static void onEventV3(String event, String... keyValues) {
        AppLogNewUtils.onEventV3(event, JsonUtils2.buildJsonObject(keyValues));
    }
}
