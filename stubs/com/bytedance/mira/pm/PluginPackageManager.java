/* Stand-in for the outside SDK class com.bytedance.mira.pm.PluginPackageManager (queries on installed plugins); only the members this project calls. */
package com.bytedance.mira.pm;

import com.bytedance.mira.Mira;
import com.bytedance.mira.plugin.Plugin;
import com.bytedance.mira.plugin.PluginManager;

public class PluginPackageManager {
    public static Plugin getPlugin(String packageName) {
        return PluginManager.getInstance().getPlugin(packageName);
    }

    /** Installed version, or -1 when the package is not installed. */
    public static int getInstalledPluginVersion(String packageName) {
        return Mira.getInstalledPluginVersion(packageName);
    }
}
