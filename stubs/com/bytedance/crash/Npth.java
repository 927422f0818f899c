/* Stand-in for the outside SDK class com.bytedance.crash.Npth (crash reporter entry: records callbacks, tags, user data and config; uploads nothing); only the members this project calls. */
package com.bytedance.crash;

import android.content.Context;

import com.bytedance.crash.java.CrashCatchDispatcher;
import com.bytedance.crash.upload.j;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Npth {
    private static final ConfigManager sConfigManager = new ConfigManager();
    private static final List<Object[]> sCallbacks = new ArrayList<>();
    private static final List<Object[]> sUserData = new ArrayList<>();

    private static volatile boolean sInit;
    private static volatile Context sContext;
    private static volatile Object sCommonParams;
    private static volatile String sChannel;
    private static volatile j sRequestIntercept;

    /**
     * Records the context and the app's common-params object, and installs the Java crash
     * dispatcher when Java crashes are to be caught.
     */
    public static synchronized void init(Context context, Object commonParams, boolean javaCrash, boolean ccCrash, boolean nativeCrash) {
        sContext = context;
        sCommonParams = commonParams;
        if (javaCrash) {
            CrashCatchDispatcher.getInstance().install();
        }
        sInit = true;
    }

    public static boolean isInit() {
        return sInit;
    }

    public static void setChannel(String channel) {
        sChannel = channel;
    }

    public static void addTag(String key, String value) {
        if (key != null && value != null) {
            n.c().getTagMap().put(key, value);
        }
    }

    public static void addTags(Map<String, String> tags) {
        if (tags == null) {
            return;
        }
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            addTag(entry.getKey(), entry.getValue());
        }
    }

    public static void registerCrashCallback(ICrashCallback callback, CrashType type) {
        synchronized (sCallbacks) {
            sCallbacks.add(new Object[]{callback, type});
        }
    }

    public static void addAttachUserData(AttachUserData userData, CrashType type) {
        synchronized (sUserData) {
            sUserData.add(new Object[]{userData, type});
        }
    }

    public static ConfigManager getConfigManager() {
        return sConfigManager;
    }

    public static void setRequestIntercept(j intercept) {
        sRequestIntercept = intercept;
    }

    /** Callbacks registered for the given type or for ALL. */
    public static List<ICrashCallback> getCrashCallbacks(CrashType type) {
        List<ICrashCallback> result = new ArrayList<>();
        synchronized (sCallbacks) {
            for (Object[] entry : sCallbacks) {
                CrashType t = (CrashType) entry[1];
                if (t == CrashType.ALL || t == type) {
                    result.add((ICrashCallback) entry[0]);
                }
            }
        }
        return result;
    }

    public static Context getContext() {
        return sContext;
    }

    public static Object getCommonParams() {
        return sCommonParams;
    }

    public static String getChannel() {
        return sChannel;
    }

    public static j getRequestIntercept() {
        return sRequestIntercept;
    }
}
