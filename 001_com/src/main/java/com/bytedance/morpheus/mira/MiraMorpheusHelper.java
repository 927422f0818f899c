package com.bytedance.morpheus.mira;

import com.bytedance.morpheus.mira.config.PluginConfig;
import com.bytedance.morpheus.mira.config.PluginConfigManager;
import com.bytedance.morpheus.mira.foreground.PluginDownloadListener;
import com.bytedance.morpheus.mira.foreground.PluginEventHub;
import com.bytedance.morpheus.mira.foreground.PluginStateListener;

import java.util.List;

public class MiraMorpheusHelper {
    public enum DownloadType {
        QUEUE,
        CONCURRENCE
    }



    /**
     * start auto download
     */
    public static void startAutoDownload() {
        PluginConfigManager.getInstance().startAutoDownload();
    }

    /**
     * 是否有最新版本
     *
     * @param packageName 插件名
     * @return 是否有新版本
     */
    public static boolean hasNewVersion(String packageName) {
        return PluginConfigManager.getInstance().hasNewVersion(packageName);
    }

    /**
     * 立刻下载插件
     *
     * @param packageName 插件名
     */
    public static void startImmediateDownload(String packageName) {
        PluginConfigManager.getInstance().startImmediateDownload(packageName);
    }


    /**
     * add download listener
     *
     * @param listener DownloadListener
     */
    public static void addDownloadListener(PluginDownloadListener listener) {
        PluginEventHub.getInstance().downloadListeners.add(listener);
    }

    /**
     * remove download listener
     *
     * @param listener DownloadListener
     */
    public static void removeDownloadListener(PluginDownloadListener listener) {
        PluginEventHub.getInstance().downloadListeners.remove(listener);
    }

    /**
     * 重试下载
     *
     * @param packageName 重试插件名
     */
    public static void retryDownload(String packageName) {
        PluginConfigManager.getInstance().retryDownload(packageName);
    }

    /**
     * Enable AutoDownload or Not.
     *
     * @param enable true means enable AutoDownload，otherwise false.
     */
    public static void setAutoDownloadEnabled(boolean enable) {
        PluginConfigManager.getInstance().autoDownloadEnabled = enable;
    }

    /**
     * Returns Download Plugin List.
     *
     * @return List<PluginConfig>
     */
    public static List<PluginConfig> getDownloadList() {
        return PluginConfigManager.getInstance().copyDownloadList();
    }

    /**
     * add morpheus listener
     *
     * @param listener State Changed Listener
     */
    public static void addStateListener(PluginStateListener listener) {
        PluginEventHub.getInstance().stateListeners.add(listener);
    }

    /**
     * remove morpheus listener
     *
     * @param listener StateChanged Listener
     */
    public static void removeStateListener(PluginStateListener listener) {
        PluginEventHub.getInstance().stateListeners.remove(listener);
    }
}
