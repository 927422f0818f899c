/* Stand-in for the outside SDK class com.bytedance.article.common.monitor.a_2 (reports image-fetch network results to the monitor); only the members this project calls. */
package com.bytedance.article.common.monitor;

import android.util.Log;

import org.json.JSONObject;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 a() {
        return INSTANCE;
    }

    /** Logs one fetch result; there is no monitor server here. */
    public void a(String url, int statusCode, String ip, long requestStartTime, JSONObject extra) {
        Log.d("NetMonitor", statusCode + " " + url + " ip=" + ip + " start=" + requestStartTime);
    }
}
