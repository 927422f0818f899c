package com.alvabex.android.common.businesslib.legacy.webview;

import android.text.TextUtils;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers: gson for objects, org.json for the rest. The put and build helpers take keys and
 * values in turn, e.g. {"k1", "v1", "k2", "v2"}; a last key without a value is dropped. They never
 * throw JSONException.
 */
public class JsonUtils2 {
    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    /**
     * Returns null for an empty string or text that is not a JSON object.
     */
    public static JSONObject parseJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns null for an empty string or text that is not a JSON array.
     */
    public static JSONArray parseArray(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public static boolean isEmpty(JSONArray array) {
        return array == null || array.length() == 0;
    }

    public static void putSafe(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
        }
    }

    public static void putStringPairs(JSONObject json, String[] keyValues) {
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            putSafe(json, keyValues[i], keyValues[i + 1]);
        }
    }

    /**
     * The same as putStringPairs.
     */
    public static void putFields(JSONObject json, String[] keyValues) {
        putStringPairs(json, keyValues);
    }

    public static JSONObject buildJsonObject(String... keyValues) {
        JSONObject json = new JSONObject();
        putStringPairs(json, keyValues);
        return json;
    }

    public static JSONObject create(String key, String value) {
        return buildJsonObject(key, value);
    }
}
