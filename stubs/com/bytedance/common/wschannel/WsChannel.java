/* Stand-in for the outside SDK class com.bytedance.common.wschannel.WsChannel (a registered long-connection channel); only the members this project calls. No connection is made here: it stays disconnected and drops messages. */
package com.bytedance.common.wschannel;

import android.util.Log;

import com.bytedance.common.wschannel.model.WsChannelMsg;

public class WsChannel {
    WsChannel(ChannelInfo info) {
    }

    public boolean isConnected() {
        return false;
    }

    /** Not connected, so the message is dropped; the second argument (a send callback) is unused. */
    public void sendMsg(WsChannelMsg msg, Object callback) {
        Log.d("WsChannel", "not connected, message dropped");
    }

    /** Not connected, so new parameters change nothing. */
    public void onParamChanged(ChannelInfo info) {
    }
}
