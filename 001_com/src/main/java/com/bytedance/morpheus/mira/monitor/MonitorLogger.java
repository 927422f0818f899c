package com.bytedance.morpheus.mira.monitor;

import android.text.TextUtils;

import com.bytedance.framwork.core.monitor.MonitorUtils;
import com.bytedance.mira.log.MiraLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Monitor log lines of the plugin update flow: written to the log and sent to the monitor as a
 * status event of the given type.
 */
public class MonitorLogger {

    public static void log(String logType, String... messages) {
        MiraLogger.d("morpheus-" + logType, TextUtils.join(", ", messages));
        JSONObject json = new JSONObject();
        try {
            json.put("messages", new JSONArray(messages));
        } catch (JSONException e) {
            // not reached: an array of strings always converts
        }
        MonitorUtils.monitorStatusRate(logType, 0, json);
    }
}
