/* Stand-in for the outside SDK class com.bytedance.common.utility.JsonUtils (null-safe JSON reads with defaults); only the members this project calls. */
package com.bytedance.common.utility;

import org.json.JSONObject;

public class JsonUtils {
    public static String queryString(JSONObject json, String key, String defaultValue) {
        if (json == null || key == null || !json.has(key) || json.isNull(key)) return defaultValue;
        return json.optString(key, defaultValue);
    }

    public static int queryInt(JSONObject json, String key, int defaultValue) {
        if (json == null || key == null || !json.has(key)) return defaultValue;
        return json.optInt(key, defaultValue);
    }
}
