package com.alvabex.android.tv.connection

import com.bytedance.common.wschannel.app.OnMessageReceiveListener

/**
 * The receiver CastWsChannelSDKManager registers its channel with.
 */
internal class WsChannelMessageReceiver : OnMessageReceiveListener
