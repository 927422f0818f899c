/* Stand-in for the outside SDK class com.bytedance.crash.Npth (crash reporter entry: installs the Java crash dispatcher, keeps tags and tells the registered callbacks of a crash; uploads nothing); only the members this project calls. */
package com.bytedance.crash;

import android.content.Context;

import com.bytedance.crash.java.CrashCatchDispatcher;
import com.bytedance.crash.upload.j;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Npth {
    private static final ConfigManager sConfigManager = new ConfigManager();

    private static final Map<CrashType, List<ICrashCallback>> sCallbacks = new ConcurrentHashMap<>();

    private static volatile boolean sInit;

    /** Installs the Java crash dispatcher when Java crashes are to be caught. */
    public static synchronized void init(Context context, Object commonParams, boolean javaCrash, boolean ccCrash, boolean nativeCrash) {
        if (javaCrash) {
            CrashCatchDispatcher.getInstance().install();
        }
        sInit = true;
    }

    public static boolean isInit() {
        return sInit;
    }

    /** Nothing is reported here, so the channel is not needed. */
    public static void setChannel(String channel) {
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
        if (callback != null && type != null) {
            sCallbacks.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(callback);
        }
    }

    /** Tells the callbacks registered for the type and for ALL; an OOM is a Java crash, so JAVA's hear it too. */
    public static void notifyCrash(CrashType type, String crash, Thread thread) {
        for (CrashType registered : new CrashType[]{type, CrashType.ALL, type == CrashType.OOM ? CrashType.JAVA : null}) {
            List<ICrashCallback> callbacks = registered == null ? null : sCallbacks.get(registered);
            if (callbacks != null) {
                for (ICrashCallback callback : callbacks) {
                    callback.onCrash(type, crash, thread);
                }
            }
        }
    }

    public static void addAttachUserData(AttachUserData userData, CrashType type) {
    }

    public static ConfigManager getConfigManager() {
        return sConfigManager;
    }

    public static void setRequestIntercept(j intercept) {
    }
}
