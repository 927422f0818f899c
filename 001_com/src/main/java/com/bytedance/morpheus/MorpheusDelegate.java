/*
 * Contract that MorpheusContext forwards to: start a plugin's download on request and report its
 * current state.
 */
package com.bytedance.morpheus;

import com.bytedance.morpheus.state.PluginState;

public interface MorpheusDelegate {
    /**
     * 通知业务方下载版内插件
     */
    void onPluginEvent2(String packageName);

    /**
     * 返回插件状态
     *
     * @return morpheus state
     */
    PluginState getPluginState(String packageName);

}
