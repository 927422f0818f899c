/* Stand-in for the outside SDK class com.bytedance.apm.ApmContext (shared state of the performance monitor); only the members this project calls. */
package com.bytedance.apm;

import android.content.Context;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ApmContext {
    private static volatile Context sContext;
    private static volatile Map<String, String> sQueryParams = Collections.emptyMap();

    static void setContext(Context context) {
        sContext = context;
    }

    /** Copies the start params (string form of each value) into the query params. */
    static void setQueryParams(JSONObject params) {
        Map<String, String> map = new HashMap<>();
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, params.optString(key));
            }
        }
        sQueryParams = Collections.unmodifiableMap(map);
    }

    /** The params given to Apm.start, or an empty map before it. */
    public static Map<String, String> getQueryParamsMap() {
        return sQueryParams;
    }
}
