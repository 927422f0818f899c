package com.bytedance.morpheus.mira.foreground;

/**
 * Receives every plugin event PluginEventHub dispatches: download, install and load codes from
 * Morpheus and Mira, e.g. 10000 download started, 11000 downloaded, 12000 download failed.
 */
public interface PluginStateListener {

    void onPluginEvent(String packageName, int event);
}
