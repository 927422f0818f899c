/*
 * Exercises NetworkUtilsCompat2 end to end under Robolectric. Each request test queues canned
 * replies on a MockWebServer rule, calls the static facade with the server's URL, then takes the
 * recorded request to check its method, query, headers and body. The network-type test takes a
 * different path: it clears the static receiver field by reflection, fakes the active network
 * through ShadowConnectivityManager, and drives changes with connectivity broadcasts flushed on
 * the main looper. The @After hook resets process-wide state through NewProcess, because the
 * facade's static state would otherwise carry into the next test.
 */
package com.alvabex.android.common.businesslib.common.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alvabex.android.tv.NewProcess;
import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.GzipSource;
import okio.Okio;

/** The HTTP facade against a local server, after the app's start set up TTNet; and the cached network state. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsCompat2Test {
    /**
     * As a JUnit rule the server starts before each test and shuts down after it, so every test
     * gets a fresh port and an empty reply queue.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    @After
    public void newProcess() {
        NewProcess.reset();
    }

    @Test
    public void getStringSendsTheCommonParamsAndReturnsTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("feed"));

        assertEquals("feed", NetworkUtilsCompat2.getString(-1, server.url("/video/feed/?count=2").toString()));
        // takeRequest blocks until the server has recorded a request, so the request checked here
        // is the one the call above sent.
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("2", request.getRequestUrl().queryParameter("count"));
        // put in by the API hook the start gave TTNet
        assertEquals("1840", request.getRequestUrl().queryParameter("aid"));
        assertEquals("android", request.getRequestUrl().queryParameter("device_platform"));
    }

    @Test
    public void postCompressedGzipsBodiesOver128Bytes() throws Exception {
        server.enqueue(new MockResponse().setBody("big"));
        server.enqueue(new MockResponse().setBody("small"));
        // 300 bytes is over the 128-byte threshold this test names, so the body must arrive
        // gzip-encoded; the 2-byte "{}" below stays under it and must arrive plain.
        byte[] big = new byte[300];
        Arrays.fill(big, (byte) 'a');

        assertEquals("big", NetworkUtilsCompat2.postCompressed(-1, server.url("/api/plugin/config/v3/").toString(),
                big, NetworkUtils.CompressType.GZIP, "application/json; charset=utf-8"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("gzip", request.getHeader("Content-Encoding"));
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
        // Inflating the recorded body with GzipSource and comparing it with the original shows the
        // payload itself was gzipped, not just that the header was set.
        assertArrayEquals(big, Okio.buffer(new GzipSource(request.getBody())).readByteArray());

        assertEquals("small", NetworkUtilsCompat2.postCompressed(-1, server.url("/p").toString(),
                "{}".getBytes(), NetworkUtils.CompressType.GZIP, "application/json"));
        request = server.takeRequest();
        // With no Content-Encoding header, the small body has to match the bytes sent unchanged.
        assertNull(request.getHeader("Content-Encoding"));
        assertEquals("{}", request.getBody().readUtf8());
    }

    @Test
    public void errorStatusGivesNullOrHttpResponseException() {
        // Replies are served in queue order: the 503 answers the GET and the 404 answers the POST.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setResponseCode(404));

        // getString turns an error status into null instead of throwing.
        assertNull(NetworkUtilsCompat2.getString(-1, server.url("/g").toString()));
        try {
            NetworkUtilsCompat2.postCompressed(-1, server.url("/p").toString(), new byte[1], NetworkUtils.CompressType.GZIP, null);
            fail();
        } catch (Exception e) {
            // postCompressed throws instead. The cast requires an HttpResponseException carrying
            // the server's status; any other exception type fails the test with a
            // ClassCastException.
            assertEquals(404, ((HttpResponseException) e).getStatusCode());
        }
    }

    @Test
    public void networkTypeIsCachedUntilABroadcastTellsTheListeners() throws Exception {
        // as in a new process: no receiver yet (one registered by an earlier test's app would not hear this one)
        Field receiver = NetworkUtilsCompat2.class.getDeclaredField("networkReceiver");
        receiver.setAccessible(true);
        receiver.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The test starts on mobile, so the network is available but not Wi-Fi.
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        List<NetworkUtils.NetworkType> heard = new ArrayList<>();
        NetworkChangeListener listener = heard::add;

        NetworkUtilsCompat2.addListener(listener);
        assertTrue(NetworkUtilsCompat2.isNetworkAvailable());
        assertFalse(NetworkUtilsCompat2.isWifi());
        // After the listener is added and the state is queried, exactly one receiver for
        // CONNECTIVITY_ACTION must be registered.
        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            receivers += wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION) ? 1 : 0;
        }
        assertEquals(1, receivers);

        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        // The active network is now Wi-Fi, but isWifi still answers from the cached mobile type
        // because no broadcast has arrived yet.
        assertFalse(NetworkUtilsCompat2.isWifi());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so idling it runs the receiver that
        // refreshes the cached type and tells the listeners.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NetworkUtilsCompat2.isWifi());

        connectivity.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NetworkUtilsCompat2.isNetworkAvailable());
        // no network is never kept
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        assertTrue(NetworkUtilsCompat2.isNetworkAvailable());
        // Listeners heard only the two broadcast-driven changes, in order. The initial mobile
        // state and the final Wi-Fi switch, made without a broadcast, add no entries.
        assertEquals(Arrays.asList(NetworkUtils.NetworkType.WIFI, NetworkUtils.NetworkType.NONE), heard);
    }

    /**
     * Builds a connected, available NetworkInfo of the given type with subtype 0, for the shadow
     * connectivity manager to return.
     */
    private static NetworkInfo network(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }
}
