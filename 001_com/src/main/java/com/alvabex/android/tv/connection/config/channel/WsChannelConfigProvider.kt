package com.alvabex.android.tv.connection.config.channel

import com.alvabex.android.tv.connection.longconnection.LongConnectionConfig

/**
 * Channel parameters for CastWsChannelSDKManager; product id and address follow the test or
 * online choice of LongConnectionConfig.
 */
object WsChannelConfigProvider {

    /**
     * Placeholder: the key the long-connection server issues for this app.
     */
    private const val APP_KEY = "ws-app-key.example"

    fun appKey(): String = APP_KEY

    fun fpid(): Int = LongConnectionConfig.getAppId()

    fun wsUrl(): String = LongConnectionConfig.getWebSocketUrl()
}
