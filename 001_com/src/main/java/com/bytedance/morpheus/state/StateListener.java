package com.bytedance.morpheus.state;

/**
 * 插件状态回调
 */
public interface StateListener {
    /**
     * 用于业务方回调插件下载和安装进度。
     */
    void onStateChanged(PluginState morpheusState);
}
