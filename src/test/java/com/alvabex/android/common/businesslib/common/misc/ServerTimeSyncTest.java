/*
 * Runs the clock check end to end. A TLS MockWebServer with a self-signed certificate makes
 * NetworkUtilsCompat2.getString fail, and the test expects that failure to send a request to
 * /vapp/tv/ping/time on the plain-http API server. The first reply is two years behind, so the
 * check turns on, shouldDownToHttp becomes 1, https URLs resolve to http and a toast appears. A
 * second check, started directly and answered with the current time, turns all of that off again.
 * Before each check requestServerTime is set to -1, and awaitSavedCheck waits for the main thread
 * to replace that value.
 */
package com.alvabex.android.common.businesslib.common.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvabex.android.common.businesslib.channel.ChannelConfig;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.network.NetHostUtils;
import com.alvabex.android.common.businesslib.common.network.NetworkUtilsCompat2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The clock check: the first SSL failure asks the API host (a local plain-http server, set with the
 * host override plugins use) for its time; a year off turns on the HTTP downgrade and the toast, a
 * right clock turns it off.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTimeSyncTest {
    @Rule
    public final MockWebServer api = new MockWebServer();

    @Test
    public void sslFailureChecksTheClockAndDowngradesToHttp() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // 2 × 366 × 86400 s puts the server clock two full years behind the device, well past one
        // year.
        api.enqueue(new MockResponse().setBody("{\"time_unix\":" + (now - 2 * 366 * 86400L) + "}"));
        // This second reply, the current time, answers the check restarted later in the test.
        api.enqueue(new MockResponse().setBody("{\"time_unix\":" + now + "}"));
        // untrusted self-signed certificate (src/test/resources/untrusted-tls.p12, made with keytool)
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("untrusted-tls.p12")) {
            keyStore.load(in, "password".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "password".toCharArray());
        SSLContext tlsContext = SSLContext.getInstance("TLS");
        // Only key managers are needed to present the server certificate; a null trust manager
        // array leaves the default.
        tlsContext.init(keys.getKeyManagers(), null, null);
        MockWebServer tls = new MockWebServer();
        // The second argument, false, means the server serves TLS directly rather than behind a
        // proxy tunnel.
        tls.useHttps(tlsContext.getSocketFactory(), false);
        tls.start();
        // Points the API host at the local server. The finally block restores ChannelConfig's host
        // so later code sees the default again.
        NetHostUtils.setApiUrl("https", "127.0.0.1:" + api.getPort());
        AppSettings.getInstance().requestServerTime.set(-1L);
        try {
            assertFalse(NetHostUtils.shouldUseHttp("https://a.example/b"));
            // The TLS server's certificate is not trusted, so the fetch fails and returns null.
            assertNull(NetworkUtilsCompat2.getString(-1, tls.url("/feed").toString()));
            assertEquals("/vapp/tv/ping/time", api.takeRequest(10, TimeUnit.SECONDS).getRequestUrl().encodedPath());
            awaitSavedCheck();
            assertTrue(ServerTimeSync.isTimeCheckActive());
            assertEquals(1, AppSettings.getInstance().shouldDownToHttp.get().intValue());
            assertTrue(NetHostUtils.shouldUseHttp("https://a.example/b"));
            // Once the downgrade is on, a known SDK host is rewritten to the API host with the
            // http scheme.
            assertEquals("http://127.0.0.1:" + api.getPort() + "/a", NetHostUtils.resolveUrl("https://ib.snssdk.com/a", 0));
            // Idling the main looper for 5 s lets the queued toast run before the test reads it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(texts(ShadowToast.getLatestToast().getView()).contains("您的设备系统时间不准确"));

            // Clearing the saved time again lets awaitSavedCheck detect the second check.
            AppSettings.getInstance().requestServerTime.set(-1L);
            ServerTimeSync.startTimeCheck();
            api.takeRequest(10, TimeUnit.SECONDS);
            awaitSavedCheck();
            assertFalse(ServerTimeSync.isTimeCheckActive());
            assertFalse(NetHostUtils.shouldUseHttp("https://a.example/b"));
        } finally {
            NetHostUtils.setApiUrl("https", ChannelConfig.getApiHost());
            tls.shutdown();
        }
    }

    /** The reply is handed to the main thread, which saves the check's time. */
    private static void awaitSavedCheck() throws InterruptedException {
        // Waits at most 500 × 10 ms, about 5 s, without asserting; if no value is saved, the
        // assertions that follow fail.
        for (int i = 0; i < 500 && AppSettings.getInstance().requestServerTime.get() == -1L; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Collects the text of every TextView in the view tree, each followed by a newline, because
     * the toast's view may be a layout rather than a single TextView.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
