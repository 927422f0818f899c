package com.alvabex.android.common.businesslib.common;

import com.bytedance.common.utility.concurrent.ThreadPlus;

import org.json.JSONObject;

/**
 * Background task: subclasses override run(), and start() runs it on the ThreadPlus pool. Also
 * holds the success check of API responses.
 */
public abstract class AbstractTask extends ThreadPlus {

    public AbstractTask() {
        super();
    }

    public AbstractTask(String name) {
        super(name);
    }

    /**
     * A response succeeded when its "message" is "success".
     */
    public static boolean isApiSuccess(JSONObject json) {
        return "success".equals(json.optString("message"));
    }

    /**
     * The same check as isApiSuccess.
     */
    public static boolean isSuccess(JSONObject json) {
        return isApiSuccess(json);
    }

    /**
     * The same check as isApiSuccess.
     */
    public static boolean isValid(JSONObject json) {
        return isApiSuccess(json);
    }
}
