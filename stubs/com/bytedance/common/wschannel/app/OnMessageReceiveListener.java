/* Stand-in for the outside SDK interface com.bytedance.common.wschannel.app.OnMessageReceiveListener (receives a channel's connection state and messages); only what this project uses. */
package com.bytedance.common.wschannel.app;

import com.bytedance.common.wschannel.model.WsChannelMsg;

public interface OnMessageReceiveListener {
    /** The channel connected (true), or its connection failed or closed (false). */
    void onReceiveConnectEvent(boolean connected);

    void onReceiveMsg(WsChannelMsg msg);
}
