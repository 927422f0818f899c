package com.alvabex.android.tv.connection

import com.bytedance.common.wschannel.app.OnMessageReceiveListener
import com.bytedance.common.wschannel.model.WsChannelMsg

/**
 * The receiver CastWsChannelSDKManager registers its channel with: the connection result goes to
 * its long_connection event, each message to the listener registered with the manager.
 */
internal class WsChannelMessageReceiver : OnMessageReceiveListener {

    override fun onReceiveConnectEvent(connected: Boolean) {
        CastWsChannelSDKManager.onEventV3(if (connected) "success" else "fail")
    }

    override fun onReceiveMsg(msg: WsChannelMsg) {
        CastWsChannelSDKManager.messageReceiveListener?.onReceiveMsg(msg)
    }
}
