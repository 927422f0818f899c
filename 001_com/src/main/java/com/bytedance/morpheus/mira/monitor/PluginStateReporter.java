/*
 * Process-wide reporter that turns plugin state into monitor lines through MonitorLogger.
 * reportPlugins asks Mira for the installed package names and logs each with its installed
 * version. Monitor.record formats one plugin event with its package, version code, duration,
 * network type, time and error text. Callers reach the single Monitor through getMonitor.
 */
package com.bytedance.morpheus.mira.monitor;

import com.bytedance.mira.Mira;

/**
 * Reports plugin events and the installed plugins to the monitor.
 */
public class PluginStateReporter {

    private static volatile PluginStateReporter instance;

    private final Monitor monitor = new Monitor();

    private PluginStateReporter() {
    }

    public static PluginStateReporter getInstance() {
        if (instance == null) {
            synchronized (PluginStateReporter.class) {
                if (instance == null) {
                    instance = new PluginStateReporter();
                }
            }
        }
        return instance;
    }

    public Monitor getMonitor() {
        return monitor;
    }

    /**
     * One "pluginInstalled" line per installed plugin.
     */
    public void reportPlugins() {
        for (String packageName : Mira.getInstalledPackageNames()) {
            MonitorLogger.log("pluginInstalled", "packageName:" + packageName,
                    "versionCode:" + Mira.getInstalledPluginVersion(packageName));
        }
    }

    public static class Monitor {

        /**
         * duration and networkType are -1 when unknown; throwable is null for events that are not
         * failures.
         */
        public void record(int event, String packageName, int versionCode, long duration,
                           long networkType, Throwable throwable, long time) {
            // Each field is sent as a "name:value" string. For example, event 11000 with no
            // throwable gives "event:11000" and "error:", an empty error text.
            MonitorLogger.log("pluginEvent", "event:" + event, "packageName:" + packageName,
                    "versionCode:" + versionCode, "duration:" + duration, "networkType:" + networkType,
                    "time:" + time, "error:" + (throwable != null ? throwable.toString() : ""));
        }
    }
}
