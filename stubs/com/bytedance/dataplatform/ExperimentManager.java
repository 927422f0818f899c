/* Stand-in for the outside SDK class com.bytedance.dataplatform.ExperimentManager (serves A/B experiment values); only the members this project calls. No server experiments are fetched: a value comes from the caller's client-side groups, else the default. */
package com.bytedance.dataplatform;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.dataplatform.client.ClientDataSource;
import com.bytedance.dataplatform.client.ClientGroup;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ExperimentManager {
    private static final String PREFS = "client_experiment_groups";
    private static final Random RANDOM = new Random();
    private static final Map<String, String> MEMORY_GROUPS = new ConcurrentHashMap<>();
    private static final Map<String, Object> STICKY_VALUES = new ConcurrentHashMap<>();

    private static final Set<String> EXPOSED = new LinkedHashSet<>();

    private static volatile Context sContext;
    private static volatile String sUrl;
    private static volatile boolean sFlag;
    private static volatile ISettings sSettings;
    private static volatile ISerializationService sSerialization;
    private static volatile IExposureService sExposure;
    private static volatile INetService sNet;

    public static void init(Context context, String url, boolean flag, ISettings settings,
                            ISerializationService serialization, IExposureService exposure, INetService net) {
        sContext = context == null ? null
                : (context.getApplicationContext() != null ? context.getApplicationContext() : context);
        sUrl = url;
        sFlag = flag;
        sSettings = settings;
        sSerialization = serialization;
        sExposure = exposure;
        sNet = net;
    }

    /**
     * The value for key: the default when the experiment is off; otherwise the value of this
     * device's client-side group (picked once by weight and kept in SharedPreferences after init).
     * A sticky experiment keeps its first value for the rest of the process.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T getExperimentValue(String key, Class<T> type, T defaultValue, boolean enable,
                                           boolean sticky, boolean isStickySet, ClientDataSource dataSource) {
        if (!enable) {
            return defaultValue;
        }
        if (sticky && STICKY_VALUES.containsKey(key)) {
            return castOr(STICKY_VALUES.get(key), type, defaultValue);
        }
        T value = defaultValue;
        if (dataSource != null) {
            ClientGroup group = groupFor(key, dataSource);
            if (group != null) {
                value = castOr(group.getValue(), type, defaultValue);
                expose(group.getVid());
            }
        }
        if (sticky && value != null) {
            STICKY_VALUES.put(key, value);
        }
        return value;
    }

    /** Tells the exposure service the comma-joined ids of all groups served so far, when one is new. */
    private static void expose(String vid) {
        IExposureService exposure = sExposure;
        if (vid == null || exposure == null) {
            return;
        }
        String joined;
        synchronized (EXPOSED) {
            if (!EXPOSED.add(vid)) {
                return;
            }
            joined = android.text.TextUtils.join(",", EXPOSED);
        }
        exposure.expose(joined);
    }

    @SuppressWarnings("rawtypes")
    private static ClientGroup groupFor(String key, ClientDataSource dataSource) {
        SharedPreferences prefs = sContext == null ? null : sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String saved = prefs != null ? prefs.getString(key, null) : MEMORY_GROUPS.get(key);
        ClientGroup group = saved == null ? null : dataSource.find(saved);
        if (group == null) {
            group = dataSource.pick(RANDOM.nextDouble());
            if (group != null && group.getVid() != null) {
                if (prefs != null) {
                    prefs.edit().putString(key, group.getVid()).apply();
                } else {
                    MEMORY_GROUPS.put(key, group.getVid());
                }
            }
        }
        return group;
    }

    private static <T> T castOr(Object value, Class<T> type, T defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (type == null) {
            @SuppressWarnings("unchecked") T t = (T) value;
            return t;
        }
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }
}
