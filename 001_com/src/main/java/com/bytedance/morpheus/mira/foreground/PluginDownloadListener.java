package com.bytedance.morpheus.mira.foreground;

import com.bytedance.morpheus.mira.config.PluginConfig;

import java.util.List;

/**
 * Receives the download list each time an auto request has loaded the plugin config.
 */
public interface PluginDownloadListener {

    void onDownloadListLoaded(List<PluginConfig> downloadList);
}
