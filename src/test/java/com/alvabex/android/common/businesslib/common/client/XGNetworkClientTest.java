/*
 * Sends a GET, a form post, a byte post and a stream post through XGNetworkClient to a local
 * MockWebServer, and checks the path, query, headers and body each request arrives with. A 502
 * reply must surface as a CommonHttpException that still names its status. The API monitor's
 * reports are read back from Robolectric's captured log under the tag MonitorUtils. A second test
 * checks that escaped query values reach the server unchanged.
 */
package com.alvabex.android.common.businesslib.common.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Pair;

import com.bytedance.common.utility.CommonHttpException;
import com.bytedance.common.utility.NetworkClient;

import com.alvabex.android.tv.NewProcess;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The NetworkClient the app sets at attach: get, form, byte and stream posts through ICommonApi, heard by the API monitor. */
@RunWith(RobolectricTestRunner.class)
public class XGNetworkClientTest {

    /**
     * As a JUnit rule the server is started before each test and shut down after it, so each test
     * begins with an empty queue.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    @After
    public void newProcess() {
        NewProcess.reset();
    }

    @Test
    public void requestsReachTheServerAndErrorsKeepTheirStatus() throws Exception {
        // Five replies are queued in call order; the fifth, a 502, answers the final error post.
        for (String body : new String[]{"got", "form", "bytes", "stream"}) {
            server.enqueue(new MockResponse().setBody(body));
        }
        server.enqueue(new MockResponse().setResponseCode(502));
        XGNetworkClient client = new XGNetworkClient();
        NetworkClient.ReqContext common = new NetworkClient.ReqContext();
        // With addCommonParams set, the test expects aid=1840 to be added to the query beside the
        // caller's own q. The form post passes a null context and must arrive without aid.
        common.addCommonParams = true;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Test", "1");
        assertEquals("got", client.get(server.url("/service/2/app_log/?q=a").toString(), headers, common));
        RecordedRequest request = server.takeRequest();
        assertEquals("a", request.getRequestUrl().queryParameter("q"));
        assertEquals("1840", request.getRequestUrl().queryParameter("aid"));
        assertEquals("1", request.getHeader("X-Test"));

        assertEquals("form", client.post(server.url("/f").toString(), Arrays.asList(Pair.create("k", "v 1")), headers, null));
        request = server.takeRequest();
        // The space in "v 1" must be form-encoded as %20, not '+'.
        assertEquals("k=v%201", request.getBody().readUtf8());
        assertNull(request.getRequestUrl().queryParameter("aid"));

        Map<String, String> typed = new HashMap<>();
        typed.put("Content-Type", "application/octet-stream");
        assertEquals("bytes", client.post(server.url("/b").toString(), new byte[]{1, 2}, typed, null));
        request = server.takeRequest();
        assertEquals("application/octet-stream", request.getHeader("Content-Type"));
        assertArrayEquals(new byte[]{1, 2}, request.getBody().readByteArray());

        // postDataStream returns the raw reply bytes rather than a string.
        assertArrayEquals("stream".getBytes(), client.postDataStream(server.url("/s").toString(), "{}".getBytes(), new HashMap<>(), null));
        assertEquals("{}", server.takeRequest().getBody().readUtf8());

        try {
            client.post(server.url("/e").toString(), new byte[1], new HashMap<>(), null);
            fail();
        } catch (CommonHttpException e) {
            // Only the tail of toString is checked, so any message text may come before the
            // status.
            assertTrue(e.toString(), e.toString().endsWith("(status 502)"));
        }
        // The API monitor the start installs heard the requests (the monitor SDK logs each report).
        assertTrue(monitored("api_all status=200"));
        // One success and one error report are expected, since one request failed.
        assertTrue(monitored("api_error status=502"));
    }

    @Test
    public void escapedQueryValuesReachTheServerAsEscaped() throws Exception {
        server.enqueue(new MockResponse().setBody("got"));
        // The raw path must keep %26 and %20 as they are. queryParameter decodes v to "1&2 x",
        // which shows the & belonged to v's value and w stayed a separate parameter.
        assertEquals("got", new XGNetworkClient().get(server.url("/q?v=1%262%20x&w=3").toString(), null, null));
        RecordedRequest request = server.takeRequest();
        assertEquals("/q?v=1%262%20x&w=3", request.getPath());
        assertEquals("1&2 x", request.getRequestUrl().queryParameter("v"));
    }

    private static boolean monitored(String report) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MonitorUtils")) {
            // Matching the report followed by a space keeps "api_all status=200" from matching a
            // line such as "api_all status=2000".
            if (item.msg.startsWith(report + " ")) {
                return true;
            }
        }
        return false;
    }
}
