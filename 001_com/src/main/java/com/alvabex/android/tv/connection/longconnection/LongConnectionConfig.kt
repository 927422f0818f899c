/*
 * Resolves long-connection endpoints, hosts and numeric ids, switching on
 * XGBoeProxyHelper.isEnabled() in every public getter. When the switch is on, each getter returns
 * a fixed test value; when it is off, URLs and hosts come from NetHostProxyUtils. Nothing is
 * cached: the private properties and helpers recompute on every call, so the result follows the
 * proxy's current state. Each lookup catches any Throwable and falls back to a fixed address, so
 * callers never see an exception from here.
 */
package com.alvabex.android.tv.connection.longconnection

import com.bytedance.common.utility.Logger
import com.alvabex.hostcommon.proxy.utils.NetHostProxyUtils

/**
 * 长连接配置
 */
object LongConnectionConfig {
    
    /**
     * 获取 WebSocket URL（从 NetHostProxyUtils 自动获取）
     */
    private fun getDefaultWebSocketUrl(): String {
        return buildWebSocketUrl()
    }
    
    /**
     * 获取 Host URL（自动获取）
     */
    private fun getHost(): String {
        // A Throwable from the proxy lookup yields the fixed test host without any log entry, so a
        // caller cannot tell which value it received.
        return try {
            NetHostProxyUtils.getHost()
        } catch (e: Throwable) {
            "https://sync-test.example"
        }
    }
    
    /**
     * 构建 WebSocket URL
     */
    private fun buildWebSocketUrl(): String {
        return try {
            // The proxy supplies only the host; the wss scheme and /ws/v2 path are added by this
            // template.
            val host = NetHostProxyUtils.getWebSocketHost()
            "wss://$host/ws/v2"
        } catch (e: Throwable) {
            Logger.d("LongConnectionConfig", "未找到长连接Host")
            "wss://frontier.example/ws/v2"
        }
    }
    
    /**
     * 替换 URL 中的 host 域名（使用 NetHostProxyUtils）
     *
     * @param url 原始 URL
     * @return 替换后的 URL
     */
    private fun replaceHost(url: String): String {
        // 检查是否启用BOE代理
        val isBoeProxyEnabled = com.alvabex.hostcommon.proxy.utils.XGBoeProxyHelper.isEnabled()

        // 如果启用了BOE代理，不需要替换域名
        if (isBoeProxyEnabled) {
            return url
        }

        // 未启用BOE代理时，执行域名替换
        return try {
            // The URL is moved onto the host the proxy currently reports; on failure the error is
            // logged and the input URL is returned unchanged.
            val newHost = NetHostProxyUtils.getHost()
            NetHostProxyUtils.renameUrl(newHost, url)
        } catch (e: Throwable) {
            Logger.e("LongConnectionConfig", "URL 替换失败", e)
            url // 失败时返回原 URL
        }
    }

    /**
     * 获取 WebSocket URL
     */
    fun getWebSocketUrl(): String {
        // 测试环境：使用 BOE测试地址
        return if (com.alvabex.hostcommon.proxy.utils.XGBoeProxyHelper.isEnabled()) {
            "ws://frontier-test.example/ws/v2"  // ws协议（非加密）
        } else {
            // 正式环境：使用动态获取的地址
            getDefaultWebSocketUrl()
        }
    }

    /**
     * 获取同步服务 Host
     */
    fun getSyncHost(): String {
        // 测试环境：使用 BOE测试地址
        return if (com.alvabex.hostcommon.proxy.utils.XGBoeProxyHelper.isEnabled()) {
            "https://sync-test.example"
        } else {
            // 正式环境：动态获取 Host 并根据实际情况调整
            replaceHost(onlineHost)
        }
    }

    /**
     * 应用 ID
     */
    fun getAppId(): Int {
        // Each id getter reads the same switch as getWebSocketUrl and getSyncHost, so ids and
        // endpoints agree as long as the switch does not flip between calls.
        return if (com.alvabex.hostcommon.proxy.utils.XGBoeProxyHelper.isEnabled()) {
            20218
        } else {
            20248
        }
    }
    
    /**
     * 同步服务ID
     */
    fun getSyncServiceId(): Long {
        return if (com.alvabex.hostcommon.proxy.utils.XGBoeProxyHelper.isEnabled()) {
            896L
        } else {
            28L
        }
    }
    
    /**
     * 心跳服务ID
     */
    fun getHeartbeatServiceId(): Long {
        return if (com.alvabex.hostcommon.proxy.utils.XGBoeProxyHelper.isEnabled()) {
            908L
        } else {
            35L
        }
    }
    
    /**
     * 确认服务ID
     */
    fun getAckServiceId(): Long {
        return if (com.alvabex.hostcommon.proxy.utils.XGBoeProxyHelper.isEnabled()) {
            909L
        } else {
            36L
        }
    }
    
    /**
     * 获取监控 Host（自动处理替换）
     */
    fun getMonitorHost(): String {
        return if (com.alvabex.hostcommon.proxy.utils.XGBoeProxyHelper.isEnabled()) {
            monitorHost
        } else {
            replaceHost(monitorHost)
        }
    }
    
    /**
     * 监控 Host（在线环境）- 自动获取
     */
    private val monitorHost: String
        /**
         * The JVM name is changed because this getter would otherwise also compile to
         * getMonitorHost() and clash with the public function of that name.
         */
        @JvmName("monitorHostValue") get() = getHost()
    
    /**
     * 在线环境 Host（用于动态替换）- 自动获取
     */
    private val onlineHost: String
        get() = getHost()
}
