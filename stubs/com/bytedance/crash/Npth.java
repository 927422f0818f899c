/* Stand-in for the outside SDK class com.bytedance.crash.Npth (crash reporter entry: installs the Java crash dispatcher and keeps tags and the upload config; reports and uploads nothing); only the members this project calls. */
package com.bytedance.crash;

import android.content.Context;

import com.bytedance.crash.java.CrashCatchDispatcher;
import com.bytedance.crash.upload.j;

import java.util.Map;

public class Npth {
    private static final ConfigManager sConfigManager = new ConfigManager();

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

    /** No crash is reported here, so no callback is ever told. */
    public static void registerCrashCallback(ICrashCallback callback, CrashType type) {
    }

    public static void addAttachUserData(AttachUserData userData, CrashType type) {
    }

    public static ConfigManager getConfigManager() {
        return sConfigManager;
    }

    public static void setRequestIntercept(j intercept) {
    }
}
