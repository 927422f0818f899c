/*
 * Turns one report entry (timestamp, message and optional string fields) into a JSONObject. The
 * fields are nested only when non-empty, and a JSONException gives null instead of being thrown.
 */
package com.bytedance.report;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportRecord {
    private long timestamp;
    private String message;
    private Map<String, String> fields;

    public JSONObject toJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("timestamp", timestamp);
            object.put("message", message);

            if (fields != null && fields.size() > 0) {
                object.put("fields", new JSONObject(fields));
            }

            return object;
        } catch (JSONException e) {
            return null;
        }
    }

}
