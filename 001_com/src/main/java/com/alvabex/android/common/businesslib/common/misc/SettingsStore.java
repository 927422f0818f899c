package com.alvabex.android.common.businesslib.common.misc;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;
import com.pluto.Pluto;

/**
 * Local key/value store for developer and test switches, kept in the prefs file "main_app_debug".
 * BoeHelper's prefs wipe spares that file, so switches written just before the wipe survive it.
 * The put methods write asynchronously; use getPreferences().edit().commit() for a synchronous
 * write.
 */
public class SettingsStore {
    private static final String PREFS_NAME = "main_app_debug";
    private static volatile SettingsStore instance;

    private final SharedPreferences prefs;

    private SettingsStore(Context context) {
        prefs = Pluto.getSharedPreferences(context, PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Needs MainThreadHandler.init to have run.
     */
    public static SettingsStore getInstance() {
        if (instance == null) {
            synchronized (SettingsStore.class) {
                if (instance == null) {
                    instance = new SettingsStore(MainThreadHandler.getAppContext());
                }
            }
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
