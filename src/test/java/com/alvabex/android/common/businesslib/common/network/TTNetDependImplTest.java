/*
 * Checks the request and header interceptors that TTNet gets at start by sending real requests
 * through NetworkUtilsCompat2. The test points the API host override at the local MockWebServer,
 * requests a URL built on the channel's API host, and inspects what the server recorded. The
 * finally block restores the PPE switch and the https API host so that later tests see the start's
 * setup.
 */
package com.alvabex.android.common.businesslib.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alvabex.android.common.businesslib.channel.ChannelConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The TTNet setup of the app's start: its request interceptor sends API requests to the API host
 * (here moved to a local server with the host override plugins use), its header interceptor adds
 * the PPE switch.
 */
@RunWith(RobolectricTestRunner.class)
public class TTNetDependImplTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void apiRequestsGoToTheApiHostWithThePpeHeaders() throws Exception {
        server.enqueue(new MockResponse().setBody("one"));
        server.enqueue(new MockResponse().setBody("two"));
        NetHostUtils.setApiUrl("http", "127.0.0.1:" + server.getPort());
        // The URL names the real API host over https. It reaches the local http server only if the
        // interceptor swaps scheme and host while keeping the path and query checked below.
        String url = "https://" + ChannelConfig.getApiHost() + "/vapp/tv/settings/?a=1";
        try {
            assertEquals("one", NetworkUtilsCompat2.getString(-1, url));
            RecordedRequest request = server.takeRequest();
            assertEquals("/vapp/tv/settings/", request.getRequestUrl().encodedPath());
            assertEquals("1", request.getRequestUrl().queryParameter("a"));
            assertNull(request.getHeader("X-Use-Ppe"));

            // With PPE off, the first request carried no X-Use-Ppe header. Switching it on must
            // add X-Use-Ppe 1 and an X-TT-ENV header to the next request.
            BoeHelper.setPpeOpen(true);
            assertEquals("two", NetworkUtilsCompat2.getString(-1, url));
            request = server.takeRequest();
            assertEquals("1", request.getHeader("X-Use-Ppe"));
            assertNotNull(request.getHeader("X-TT-ENV"));
        } finally {
            BoeHelper.setPpeOpen(false);
            NetHostUtils.setApiUrl("https", ChannelConfig.getApiHost());
        }
    }
}
