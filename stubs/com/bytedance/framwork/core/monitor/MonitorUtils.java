/* Stand-in for the outside SDK class com.bytedance.framwork.core.monitor.MonitorUtils (reports monitor events); only the members this project calls. */
package com.bytedance.framwork.core.monitor;

import android.util.Log;

import org.json.JSONObject;

public class MonitorUtils {
    private static volatile boolean sBackground;

    /** Logs the status event; there is no monitor server here. */
    public static void monitorStatusRate(String serviceName, int status, JSONObject extra) {
        Log.d("MonitorUtils", serviceName + " status=" + status + " " + extra);
    }

    public static void setIsBackGround(boolean background) {
        sBackground = background;
    }
}
