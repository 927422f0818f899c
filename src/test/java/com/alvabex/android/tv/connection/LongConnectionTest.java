/*
 * Exercises the websocket long connection over TLS against a local MockWebServer. The test builds
 * a server SSLContext from the key store and a client context that trusts it, puts a client using
 * that trust into OkHttp3Builder's static field, points the websocket host at the server, and
 * registers a listener that queues each payload into heard. settingsArrive posts a settings
 * message to AppSettingsManager. Each enqueued upgrade response sends one text when it opens and
 * stores its server socket, so the test can later close the connection from the server side.
 * nextMessage idles the main looper between polls, so work posted to the main thread runs before
 * each check.
 */
package com.alvabex.android.tv.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.alvabex.android.common.businesslib.common.app.settings.AppSettingsManager;
import com.alvabex.android.common.businesslib.common.app.settings.SettingsTestApp;
import com.alvabex.android.common.businesslib.common.app.settings.fetch.SettingsFetchTask;
import com.alvabex.android.common.businesslib.common.network.NetHostUtils;
import com.bytedance.common.wschannel.app.OnMessageReceiveListener;
import com.bytedance.common.wschannel.model.WsChannelMsg;
import com.bytedance.frameworks.baselib.network.http.ok3.impl.OkHttp3Builder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The long connection: server settings arriving make LongConnectionListener ask the service the
 * launch registers, which connects CastWsChannelSDKManager's channel to the websocket host (a local
 * TLS server, its certificate src/test/resources/untrusted-tls.p12 trusted by the shared client as
 * a device trusts the real one) and reconnects it once the server has closed it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SettingsTestApp.class)
public class LongConnectionTest {

    /**
     * Filled by the channel listener on whatever thread delivers, and drained by nextMessage.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    /**
     * Holds the server end of each opened socket in order, so take returns the first connection.
     */
    private final BlockingQueue<WebSocket> serverSockets = new LinkedBlockingQueue<>();

    /** Settings from the server, as the fetch task hands them to the settings manager. */
    private static void settingsArrive() {
        SettingsFetchTask.SettingsPayload payload = new SettingsFetchTask.SettingsPayload();
        // Empty app settings are enough, since only the arrival of settings matters here.
        payload.appSettings = new JSONObject();
        AppSettingsManager.getInstance().handleMsg(Message.obtain(null, 10008, payload));
    }

    private MockResponse upgradeSending(String text) {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                serverSockets.add(webSocket);
                // Exactly one text is sent per upgrade, so each connection yields one message to
                // wait for.
                webSocket.send(text);
            }
        });
    }

    private String nextMessage() throws InterruptedException {
        // Up to 500 rounds of an idle plus a 20 ms poll, about ten seconds, before failing with
        // "no message".
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = heard.poll(20, TimeUnit.MILLISECONDS);
            if (text != null) {
                return text;
            }
        }
        throw new AssertionError("no message");
    }

    @Test
    public void settingsArrivingConnectTheChannelAndMessagesReachTheListener() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("untrusted-tls.p12")) {
            keyStore.load(in, "password".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "password".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext server = SSLContext.getInstance("TLS");
        // The server presents the key store's certificate.
        server.init(keys.getKeyManagers(), null, null);
        SSLContext client = SSLContext.getInstance("TLS");
        // The client trusts only the certificates in that same store.
        client.init(null, trust.getTrustManagers(), null);
        // Replaces the shared client, so the channel's TLS handshake accepts the local server's
        // certificate.
        ReflectionHelpers.setStaticField(OkHttp3Builder.class, "client", OkHttp3Builder.getOkHttpClient().newBuilder()
                .sslSocketFactory(client.getSocketFactory(), (X509TrustManager) trust.getTrustManagers()[0]).build());
        MockWebServer ws = new MockWebServer();
        // The second argument false turns off proxy tunneling.
        ws.useHttps(server.getSocketFactory(), false);
        ws.enqueue(upgradeSending("hello"));
        ws.start();
        // Set after start, because the server's port is known only then.
        NetHostUtils.setWebSocketUrl("wss", "127.0.0.1:" + ws.getPort());
        CastWsChannelSDKManager.INSTANCE.registerMsgReceiveListener(new OnMessageReceiveListener() {
            @Override
            public void onReceiveConnectEvent(boolean connected) {
            }

            @Override
            public void onReceiveMsg(WsChannelMsg msg) {
                heard.add(new String(msg.getPayload()));
            }
        });
        try {
            settingsArrive();
            assertEquals("hello", nextMessage());
            // The handshake request must use the /ws/v2 path.
            assertEquals("/ws/v2", ws.takeRequest().getPath());
            assertTrue(CastWsChannelSDKManager.INSTANCE.isConnected());
            // The connect result must be logged under AppLog as a long_connection event with
            // result success.
            assertTrue(ShadowLog.getLogsForTag("AppLog").stream().anyMatch(
                    item -> item.msg.contains("\"long_connection\"") && item.msg.contains("\"result\":\"success\"")));

            // Connected: more settings leave the connection as it is.
            settingsArrive();
            // A request count of 1 shows that the second settings arrival made no new handshake.
            assertEquals(1, ws.getRequestCount());

            // Closed by the server: the next settings reconnect.
            serverSockets.take().close(1000, "bye");
            // Polls for up to about ten seconds until the client sees the server's close.
            for (int i = 0; i < 500 && CastWsChannelSDKManager.INSTANCE.isConnected(); i++) {
                Thread.sleep(20);
            }
            assertFalse(CastWsChannelSDKManager.INSTANCE.isConnected());
            // The response is queued before the settings arrive, so the reconnect handshake finds
            // its upgrade waiting.
            ws.enqueue(upgradeSending("again"));
            settingsArrive();
            assertEquals("again", nextMessage());
            // A second handshake request confirms that this was a fresh connection, not a reuse of
            // the closed one.
            assertEquals(2, ws.getRequestCount());
        } finally {
            // Shut down in finally, so the server's port and threads are released even when an
            // assertion fails.
            ws.shutdown();
        }
    }
}
