package com.bytedance.morpheus.mira.foreground;

import com.bytedance.morpheus.mira.config.PluginConfig;
import com.bytedance.morpheus.mira.config.PluginConfigManager;

import java.util.List;

/**
 * Tells the download listeners that an auto request has refilled the download list.
 */
public class ConfigLoadNotifier {

    private static volatile ConfigLoadNotifier instance;

    private ConfigLoadNotifier() {
    }

    public static ConfigLoadNotifier getInstance() {
        if (instance == null) {
            synchronized (ConfigLoadNotifier.class) {
                if (instance == null) {
                    instance = new ConfigLoadNotifier();
                }
            }
        }
        return instance;
    }

    /**
     * Each listener gets a snapshot of the download list, on the thread that loaded the config.
     */
    public void notifyLoaded() {
        List<PluginConfig> downloadList = PluginConfigManager.getInstance().copyDownloadList();
        for (PluginDownloadListener listener : PluginEventHub.getInstance().downloadListeners) {
            listener.onDownloadListLoaded(downloadList);
        }
    }
}
