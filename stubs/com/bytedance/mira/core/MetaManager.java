/* Stand-in for the outside SDK class com.bytedance.mira.core.MetaManager (persistent plugin records in the "plugin_meta_data" prefs); only the members this project calls plus the record access the framework stand-in needs. */
package com.bytedance.mira.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.mira.Mira;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keys in the "plugin_meta_data" SharedPreferences (the host removes the version keys when it drops
 * a version; it also removes "MD5_<pkg>" there, then checks the installed MD5 recorded for the copy
 * it extracted itself, so that MD5 is not kept under "MD5_<pkg>"):
 * "<pkg>-<version>" = true            that version of the plugin is installed
 * "INSTALLED_MD5_<pkg>"                MD5 of the installed plugin file
 * "HOST_MIN_<pkg>_<version>"/"HOST_MAX_<pkg>_<version>"  host version range for that plugin version
 * "OFFLINE_<pkg>" = true               the plugin was taken offline by the server
 */
public class MetaManager {
    public static final String PREFS_NAME = "plugin_meta_data";

    private static final MetaManager sInstance = new MetaManager();

    public static MetaManager getInst() {
        return sInstance;
    }

    public String getInstalledPluginMd5(String packageName) {
        return prefs().getString("INSTALLED_MD5_" + packageName, "");
    }

    public void setInstalledPluginMd5(String packageName, String md5) {
        prefs().edit().putString("INSTALLED_MD5_" + packageName, md5).commit();
    }

    /** Highest installed version of the package, or -1. */
    public int getInstalledVersion(String packageName) {
        int best = -1;
        for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
            int v = versionOfKey(e.getKey(), packageName);
            if (v >= 0 && Boolean.TRUE.equals(e.getValue()) && v > best) {
                best = v;
            }
        }
        return best;
    }

    /** Records the version as the installed one, dropping records of other versions. */
    public void setInstalledVersion(String packageName, int versionCode) {
        SharedPreferences.Editor editor = prefs().edit();
        removeVersionKeys(editor, packageName);
        editor.putBoolean(packageName + "-" + versionCode, true);
        editor.commit();
    }

    /** Drops the install record (all versions) and the MD5 of the package. */
    public void removeInstalled(String packageName) {
        SharedPreferences.Editor editor = prefs().edit();
        removeVersionKeys(editor, packageName);
        editor.remove("INSTALLED_MD5_" + packageName);
        editor.commit();
    }

    public List<String> getInstalledPackageNames() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
            String key = e.getKey();
            int dash = key.lastIndexOf('-');
            if (dash <= 0 || !Boolean.TRUE.equals(e.getValue())) {
                continue;
            }
            String pkg = key.substring(0, dash);
            if (versionOfKey(key, pkg) >= 0 && !names.contains(pkg)) {
                names.add(pkg);
            }
        }
        return names;
    }

    public void setHostCompatVersion(String packageName, int versionCode, int hostMin, int hostMax) {
        prefs().edit()
                .putInt("HOST_MIN_" + packageName + "_" + versionCode, hostMin)
                .putInt("HOST_MAX_" + packageName + "_" + versionCode, hostMax)
                .commit();
    }

    public void setOffline(String packageName, boolean offline) {
        if (offline) {
            prefs().edit().putBoolean("OFFLINE_" + packageName, true).commit();
        } else {
            prefs().edit().remove("OFFLINE_" + packageName).commit();
        }
    }

    public boolean isOffline(String packageName) {
        return prefs().getBoolean("OFFLINE_" + packageName, false);
    }

    private void removeVersionKeys(SharedPreferences.Editor editor, String packageName) {
        for (String key : prefs().getAll().keySet()) {
            if (versionOfKey(key, packageName) >= 0) {
                editor.remove(key);
            }
        }
    }

    private static int versionOfKey(String key, String packageName) {
        String prefix = packageName + "-";
        if (!key.startsWith(prefix)) {
            return -1;
        }
        String rest = key.substring(prefix.length());
        if (rest.isEmpty() || rest.length() > 9) {
            return -1;
        }
        for (int i = 0; i < rest.length(); i++) {
            if (!Character.isDigit(rest.charAt(i))) {
                return -1;
            }
        }
        return Integer.parseInt(rest);
    }

    private static SharedPreferences prefs() {
        Context context = Mira.getAppContext();
        if (context == null) {
            throw new IllegalStateException("Mira app context is not set");
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
