/* Stand-in for the outside SDK class com.bytedance.common.wschannel.model.WsChannelMsg (one long-connection message; only passed along here); only what this project uses. */
package com.bytedance.common.wschannel.model;

public class WsChannelMsg {
}
