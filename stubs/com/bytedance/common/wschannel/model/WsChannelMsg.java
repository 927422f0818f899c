/* Stand-in for the outside SDK class com.bytedance.common.wschannel.model.WsChannelMsg (one long-connection message, its payload bytes); only what this project uses. */
package com.bytedance.common.wschannel.model;

public class WsChannelMsg {
    private final byte[] payload;

    public WsChannelMsg(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
