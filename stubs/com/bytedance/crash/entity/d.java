/* Stand-in for the outside SDK class com.bytedance.crash.entity.d (a crash report body as JSON); only the members this project calls. */
package com.bytedance.crash.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class d {
    private final JSONObject json = new JSONObject();

    /** Builds an ensure-style report from the top frame, the formatted stack and the message. */
    public static d a(StackTraceElement top, String stack, String message, String threadName,
                      boolean isCore, String eventType, String logType) {
        d entity = new d();
        entity.a("top_frame", top == null ? null : top.toString());
        entity.a("data", stack);
        entity.a("message", message);
        entity.a("thread_name", threadName);
        entity.a("is_core", isCore);
        entity.a("event_type", eventType);
        entity.a("log_type", logType);
        return entity;
    }

    /** Puts one key into the report body. */
    public d a(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
