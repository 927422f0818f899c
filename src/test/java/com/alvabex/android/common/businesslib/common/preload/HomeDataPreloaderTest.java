/*
 * Runs the app's real start through a custom Application, so the start's home-feed prefetch
 * reaches a local server. The test then calls getResponseNoRetry as the plugin's first feed
 * request would. A shared Dispatcher records each feed request in feedRequests and holds it until
 * the test supplies a reply in feedReplies, which lets the test decide when and how the prefetch
 * is answered. The server is static and started once, because each test creates the app anew but
 * must keep the same host. After each test the interceptor's prefetch state, the process state,
 * the recorded requests and the retry setting are reset.
 */
package com.alvabex.android.common.businesslib.common.preload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.ActivityThread;
import android.app.servertransaction.ClientTransaction;
import android.app.servertransaction.LaunchActivityItem;
import android.os.Handler;

import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.network.NetHostUtils;
import com.alvabex.android.common.businesslib.common.network.NetworkUtilsCompat2;
import com.alvabex.android.tv.LocalApiHost;
import com.alvabex.android.tv.NewProcess;
import com.alvabex.android.tv.application.TvApplication;
import com.bytedance.retrofit2.SsResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The home-feed prefetch the start sends (preload_on_host on) and the business plugin's first feed
 * request, which takes its result, against a local API host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HomeDataPreloaderTest.LaunchedApp.class)
public class HomeDataPreloaderTest {
    private static final String FEED = "/video/app/stream/v51/";
    /** Feed replies, handed out as feed requests arrive; other API paths get 404. */
    static final BlockingQueue<MockResponse> feedReplies = new LinkedBlockingQueue<>();
    /**
     * Every feed request the server received, in arrival order. Tests poll it to learn whether a
     * call actually reached the network.
     */
    static final BlockingQueue<RecordedRequest> feedRequests = new LinkedBlockingQueue<>();
    /**
     * Created on the first app start and kept for the rest of the run; startServer returns early
     * once it is set.
     */
    static MockWebServer server;

    /**
     * The app from its manifest, started as the system starts it to show the launcher: the
     * activity launch is queued on the main thread before the application's onCreate (the scene
     * scan looks for it), and taken away after, as the launch has nothing to run here.
     */
    public static class LaunchedApp extends TvApplication {
        @Override
        public void onCreate() {
            try {
                startServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Both the setting and the local host are put in place before super.onCreate, so the
            // start runs with the prefetch switch on and the local server as API host.
            AppSettings.getInstance().preloadOnHost.set(1);
            LocalApiHost.use(server);

            LaunchActivityItem launch = ReflectionHelpers.callConstructor(LaunchActivityItem.class);
            // The launch item carries the app's launcher intent, so the queued transaction matches
            // the one that shows the launcher.
            ReflectionHelpers.setField(launch, "mIntent", getPackageManager().getLaunchIntentForPackage(getPackageName()));
            ClientTransaction transaction = ReflectionHelpers.callConstructor(ClientTransaction.class);
            ReflectionHelpers.setField(transaction, "mActivityCallbacks", new ArrayList<>(Collections.singletonList(launch)));
            Handler h = ReflectionHelpers.getField(ActivityThread.currentActivityThread(), "mH");
            h.sendMessage(h.obtainMessage(159, transaction));
            super.onCreate();
            h.removeMessages(159);
        }
    }

    static void startServer() throws IOException {
        if (server != null) {
            return;
        }
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Only feed paths are held. Any other path is answered 404 at once, so other start
                // requests don't wait on the test.
                if (!request.getPath().startsWith(FEED)) {
                    return new MockResponse().setResponseCode(404);
                }
                feedRequests.add(request);
                // Waits up to 10 s for a reply from the test. If none comes, the request is
                // answered 504 so the dispatch does not stay blocked.
                MockResponse reply = feedReplies.poll(10, TimeUnit.SECONDS);
                return reply != null ? reply : new MockResponse().setResponseCode(504);
            }
        });
        server.start();
    }

    @After
    public void newProcess() {
        // A fresh AtomicInteger at 0 puts the interceptor's prefetch state back to its start
        // value, so the next app start can prefetch again.
        ReflectionHelpers.setStaticField(PreFetchCacheInterceptor.class, "state", new AtomicInteger(0));
        NewProcess.reset();
        feedRequests.clear();
        // The second test turns retryWhenTimeOut on; it is set back to 0 here.
        AppSettings.getInstance().retryWhenTimeOut.set(0);
    }

    /** The plugin's first feed request, marked to take the prefetch. */
    private static String take() {
        SsResponse<String> response = NetworkUtilsCompat2.getResponseNoRetry(-1,
                "https://" + NetHostUtils.getApiHost() + FEED + "?category=xg_tv_feed", true,
                Collections.singletonMap("PRE_RETCH_TAKE_XG", "1"));
        // A null response gives a null body, so tests can compare bodies directly.
        return response == null ? null : response.body();
    }

    private static RecordedRequest nextFeedRequest() throws InterruptedException {
        RecordedRequest request = feedRequests.poll(10, TimeUnit.SECONDS);
        assertNotNull(request);
        return request;
    }

    @Test
    public void prefetchFromTheStartServesTheFirstTakeOnce() throws Exception {
        // The first feed request is the start's prefetch, recognised by its PRE_FETCH_XG header,
        // the immersive category and a play_param. It stays held until the reply is added below.
        RecordedRequest prefetch = nextFeedRequest();
        assertEquals("1", prefetch.getHeader("PRE_FETCH_XG"));
        assertEquals("xg_tv_immersive_feed", prefetch.getRequestUrl().queryParameter("category"));
        assertNotNull(prefetch.getRequestUrl().queryParameter("play_param"));
        feedReplies.add(new MockResponse().setBody("{\"data\":[1]}"));

        assertEquals("{\"data\":[1]}", take());
        // The first take got the prefetched body and sent no request of its own.
        assertNull(feedRequests.poll());
        feedReplies.add(new MockResponse().setBody("{\"data\":[2]}"));
        assertEquals("{\"data\":[2]}", take());
        // The second take went to the network, so the prefetch result is handed out only once.
        assertNotNull(feedRequests.poll());
    }

    @Test
    public void failedPrefetchLetsTheTakeThrough() throws Exception {
        nextFeedRequest();
        // The prefetch is answered 500. The take must then reach the server itself, receive the
        // next queued reply and leave a recorded request.
        feedReplies.add(new MockResponse().setResponseCode(500));
        AppSettings.getInstance().retryWhenTimeOut.set(1);
        feedReplies.add(new MockResponse().setBody("{\"data\":[3]}"));

        assertEquals("{\"data\":[3]}", take());
        assertNotNull(feedRequests.poll());
    }
}
