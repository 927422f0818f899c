/* Stand-in for the outside SDK class com.ss.android.common.lib.AppLogNewUtils (v3 event entry point); only the members this project calls. */
package com.ss.android.common.lib;

import com.ss.android.common.applog.AppLog;

import org.json.JSONObject;

public final class AppLogNewUtils {
    private AppLogNewUtils() {
    }

    /** Hands the event to AppLog, which keeps and logs it. */
    public static void onEventV3(String event, JSONObject params) {
        AppLog.onEvent(null, "event_v3", event, null, 0L, 0L, params);
    }
}
