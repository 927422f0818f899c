/* Stand-in for the outside SDK class com.monitor.cloudmessage.entity.ProviderResult (outcome of a provider call); only the members this project and the stand-in manager call. */
package com.monitor.cloudmessage.entity;

import org.json.JSONObject;

public final class ProviderResult {
    private final boolean success;
    private final String message;
    private final JSONObject extra;

    private ProviderResult(boolean success, String message, JSONObject extra) {
        this.success = success;
        this.message = message;
        this.extra = extra;
    }

    public static ProviderResult create(boolean success, String message, JSONObject extra) {
        return new ProviderResult(success, message, extra);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
