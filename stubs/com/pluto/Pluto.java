/* Stand-in for the outside SDK class com.pluto.Pluto (a named key-value store kept in the platform SharedPreferences); only the members this project calls. */
package com.pluto;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Map;
import java.util.Set;

public class Pluto implements SharedPreferences {
    public static boolean sLoadOptEnable;
    public static boolean sTimeoutWaitEnable;

    private static volatile IPlutoAdapter sAdapter;

    private final String name;
    private final SharedPreferences prefs;

    private Pluto(String name, SharedPreferences prefs) {
        this.name = name;
        this.prefs = prefs;
    }

    public static void init(IPlutoAdapter adapter) {
        sAdapter = adapter;
    }

    public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        return open(context, name, mode);
    }

    // Looked up by reflection by the host under exactly this name and signature.
    private static Pluto getPluto(Context context, String name) {
        return open(context, name, Context.MODE_PRIVATE);
    }

    /** Directory holding the store files: the app's shared_prefs directory. */
    public static File getPlutoDir(Context context) {
        return new File(context.getApplicationInfo().dataDir, "shared_prefs");
    }

    private static Pluto open(Context context, String name, int mode) {
        Context ctx = context;
        if (ctx == null && sAdapter != null) {
            ctx = sAdapter.getContext();
        }
        if (ctx == null) {
            throw new IllegalStateException("Pluto: no context for store " + name);
        }
        // The platform already keeps one SharedPreferences per name and context, so no cache here.
        String key = String.valueOf(name);
        return new Pluto(key, ctx.getSharedPreferences(key, mode));
    }

    @Override
    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    @Override
    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        return prefs.getStringSet(key, defValues);
    }

    @Override
    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    @Override
    public Editor edit() {
        return prefs.edit();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public String toString() {
        return "Pluto{" + name + "}";
    }
}
