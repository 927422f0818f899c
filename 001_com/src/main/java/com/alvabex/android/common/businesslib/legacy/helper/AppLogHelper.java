/*
 * Supplies values for the app log common parameters: the versions of two TV plugins, looked up
 * through the Mira plugin manager, plus build properties and a device level and channel tag set
 * elsewhere through static setters. putCommonParamsWithLevelHook writes these values into the
 * caller's map and then calls Sedna.invokeOriginal(). Installed plugin versions are memoized per
 * package in a concurrent map that every caller shares.
 */
package com.alvabex.android.common.businesslib.legacy.helper;

import android.os.Build;

import com.bytedance.bdinstall.Level;
import com.bytedance.mira.helper.NativeLibHelper;
import com.bytedance.mira.plugin.Plugin;
import com.bytedance.mira.plugin.PluginManager;
import com.bytedance.mira.pm.PluginPackageManager;
import com.alvabex.android.common.businesslib.channel.ChannelConfig;
import com.sedna.Sedna;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppLogHelper {

    private static final String TV_PLUGIN_STR = "com.alvabex.tv.plugin";
    private static final String TV_LYNX_PLUGIN_STR = "com.alvabex.tv.lynx";

    /**
     * Public and mutable, so both the setter and direct writes change what later parameter maps
     * report.
     */
    public static String tvDeviceLevel = "0";
    public static String tvChannelTag = "";
    /**
     * Holds only versions read from an installed plugin, and nothing in this class removes
     * entries, so the first installed version found for a package is what later calls return.
     */
    private static final Map<String, Integer> pluginVersionCodeCaches = new ConcurrentHashMap<>();

    public static void setTvDeviceLevel(String devieLevel) {
        tvDeviceLevel = devieLevel;
    }

    public static void setTvChannelTag(String channelTag) {
        tvChannelTag = channelTag;
    }

    public static String getTvDeviceLevel() {
        return tvDeviceLevel;
    }

    public static int getTvPluginVersion() {
        return getPluginVersionIgnoreInstall(TV_PLUGIN_STR);
    }

    public static int getTvLynxPluginVersion() {
        return getPluginVersionIgnoreInstall(TV_LYNX_PLUGIN_STR);
    }

    /**
     * Checks the cache, then scans the plugin configs for an exact package match. An installed
     * plugin reports its installed version, or mInternalPluginVersion when that lookup gives -1,
     * and an uninstalled plugin reports mInternalPluginVersion. Only the installed case is cached:
     * if installed version 42 is found, it is stored and later calls return 42 without a scan. No
     * match returns -1. A null packageName throws, because ConcurrentHashMap rejects null keys.
     */
    public static int getPluginVersionIgnoreInstall(String packageName) {
        if (pluginVersionCodeCaches.get(packageName) != null) {
            return pluginVersionCodeCaches.get(packageName);
        }
        List<Plugin> plugins = PluginManager.getInstance().listPluginConfigs();
        for (Plugin plugin: plugins) {
            if (packageName.equals(plugin.mPackageName)) {
                if (plugin.isInstalled()) {
                    int installedPluginVersion = PluginPackageManager.getInstalledPluginVersion(packageName);
                    if (installedPluginVersion == -1) {
                        return plugin.mInternalPluginVersion;
                    } else {
                        pluginVersionCodeCaches.put(packageName, installedPluginVersion);
                        return installedPluginVersion;
                    }
                } else {
                    return plugin.mInternalPluginVersion;
                }
            }
        }
        return -1;
    }

    /**
     * A null map is skipped, but Sedna.invokeOriginal() still runs. can_login is "0" when
     * ChannelConfig.hideLogin is set, and device_model_hardware joins MODEL and HARDWARE with a
     * colon.
     */
    public static void putCommonParamsWithLevelHook(Map<String, String> params, boolean isAggregate, Level level) {
        if (params != null) {
            params.put("tv_plugin_version", String.valueOf(getTvPluginVersion()));
            params.put("tv_lynx_plugin_version", String.valueOf(getTvLynxPluginVersion()));
            params.put("device_board",Build.BOARD);
            params.put("device_hardware",Build.HARDWARE);
            params.put("device_model_hardware",Build.MODEL+":"+Build.HARDWARE);
            params.put("tv_device_level",tvDeviceLevel);
            params.put("tv_channel_tag",tvChannelTag);
            params.put("can_login", ChannelConfig.hideLogin ? "0" : "1");
            params.put("host_abi", NativeLibHelper.getHostAbi());
        }
        Sedna.invokeOriginal();
    }

}
