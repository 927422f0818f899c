/* Stand-in for the outside SDK class com.bytedance.common.wschannel.WsChannelSdk2 (registers long-connection channels); only the members this project calls. */
package com.bytedance.common.wschannel;

import android.content.Context;

import com.bytedance.common.wschannel.app.OnMessageReceiveListener;

public class WsChannelSdk2 {
    /** Returns a channel that starts connecting with the info and tells the listener its state and messages. */
    public static WsChannel registerChannel(Context context, ChannelInfo info, OnMessageReceiveListener listener) {
        return new WsChannel(info, listener);
    }
}
