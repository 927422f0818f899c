/* Stand-in for the outside SDK class com.bytedance.mobsec.metasec.ml.MSManagerUtils (creates and finds the security SDK's manager by app id); only the members this project calls. */
package com.bytedance.mobsec.metasec.ml;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MSManagerUtils {
    private static final Map<String, MSManager> MANAGERS = new ConcurrentHashMap<>();

    /** Creates the manager for the config's app id. */
    public static void init(Context context, MSConfig config) {
        if (config != null && config.aid != null) {
            MANAGERS.put(config.aid, new MSManager(config));
        }
    }

    /** The manager for the app id, or null before init. */
    public static MSManager get(String aid) {
        return aid == null ? null : MANAGERS.get(aid);
    }
}
