/* Stand-in for the outside SDK interface com.bytedance.mira.MiraPluginEventListener (install/load results); only the members this project implements. */
package com.bytedance.mira;

public interface MiraPluginEventListener {
    void onPluginInstallResult(String packageName, boolean success);

    void onPluginLoaded(String packageName);
}
