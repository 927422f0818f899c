/* Stand-in for the outside SDK class com.bytedance.common.wschannel.WsChannel (a registered long-connection channel); only the members this project calls. It connects through okhttp3's WebSocket to the channel's URL with its headers, tells its receiver the connection state and hands it each message. */
package com.bytedance.common.wschannel;

import android.util.Log;

import com.bytedance.common.wschannel.app.OnMessageReceiveListener;
import com.bytedance.common.wschannel.model.WsChannelMsg;
import com.bytedance.frameworks.baselib.network.http.ok3.impl.OkHttp3Builder;

import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class WsChannel {
    private final OnMessageReceiveListener receiver;
    private volatile WebSocket socket;
    private volatile boolean connected;

    WsChannel(ChannelInfo info, OnMessageReceiveListener receiver) {
        this.receiver = receiver;
        connect(info);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Sends the payload when connected; otherwise the message is dropped. The second argument (a send callback) is unused. */
    public void sendMsg(WsChannelMsg msg, Object callback) {
        if (!connected || !socket.send(ByteString.of(msg.getPayload()))) {
            Log.d("WsChannel", "not connected, message dropped");
        }
    }

    /** Drops the current connection and connects again with the new parameters. */
    public void onParamChanged(ChannelInfo info) {
        WebSocket old = socket;
        connect(info);
        if (old != null) {
            old.cancel();
        }
    }

    // Synchronized with onState and onMessage, so a socket's first event sees it as the current one.
    private synchronized void connect(ChannelInfo info) {
        connected = false;
        if (info.url == null) {
            return;
        }
        Request.Builder request = new Request.Builder().url(info.url);
        for (Map.Entry<String, String> header : info.headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        socket = OkHttp3Builder.getOkHttpClient().newWebSocket(request.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                onState(webSocket, true);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                onMessage(webSocket, ByteString.encodeUtf8(text));
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                synchronized (WsChannel.this) {
                    if (webSocket == socket) {
                        receiver.onReceiveMsg(new WsChannelMsg(bytes.toByteArray()));
                    }
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, null);
                onState(webSocket, false);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.d("WsChannel", "connection failed: " + t);
                onState(webSocket, false);
            }
        });
    }

    /** Only the current socket's state counts; one replaced by onParamChanged is ignored. */
    private synchronized void onState(WebSocket webSocket, boolean open) {
        if (webSocket == socket) {
            connected = open;
            receiver.onReceiveConnectEvent(open);
        }
    }
}
