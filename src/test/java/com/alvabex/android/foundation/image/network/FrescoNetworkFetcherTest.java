/*
 * Checks the image library as the app's start sets it up, and drives its FrescoNetworkFetcher
 * directly, as the pipeline would, against a MockWebServer rule. The config is read from
 * ImagePipelineFactory's private mConfig field. fetch builds a producer context and fetch state,
 * sets the range offset and starts the fetch with a Received callback. Received counts its latch
 * down on a response, a failure or a cancellation, so await returns after whichever comes first.
 * What the start's network monitor heard is read from ShadowLog entries under the NetMonitor tag.
 */
package com.alvabex.android.foundation.image.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.alvabex.android.common.businesslib.common.app.FrescoMemoryRegistry;
import com.alvabex.android.foundation.image.FrescoUtilsImpl;
import com.alvabex.android.foundation.image.options.ImageCacheOptions;
import com.alvabex.android.tv.NewProcess;
import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException;
import com.facebook.cache.common.CacheKey;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.producers.BaseProducerContext;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.imagepipeline.request.ImageRequest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Okio;

/**
 * The image library as the app's start sets it up, and the network fetcher its pipeline holds,
 * driven as the pipeline drives it (a whole pipeline fetch needs Fresco's native memory, which the
 * JVM host lacks), against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class FrescoNetworkFetcherTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    private static ImagePipelineConfig config() {
        // Read by reflection to reach the config the start built, including its fetcher, trim
        // registry and cache key factory.
        return ReflectionHelpers.getField(ImagePipelineFactory.getInstance(), "mConfig");
    }

    private static FrescoNetworkFetcher.TimedFetchState fetch(String url, long rangeOffset, Received callback) {
        FrescoNetworkFetcher fetcher = (FrescoNetworkFetcher) config().getNetworkFetcher();
        // A full-fetch context with id "1" and HIGH priority, shaped like the one the pipeline
        // hands the fetcher.
        BaseProducerContext context = new BaseProducerContext(ImageRequest.fromUri(url), "1", null, null,
                ImageRequest.RequestLevel.FULL_FETCH, false, true, Priority.HIGH);
        FrescoNetworkFetcher.TimedFetchState state = (FrescoNetworkFetcher.TimedFetchState) fetcher.createFetchState(null, context);
        // Set after createFetchState and before fetch, so the request goes out with a Range header
        // starting at this byte.
        state.rangeOffset = rangeOffset;
        fetcher.fetch(state, callback);
        return state;
    }

    /** What the network monitor the start installs heard, waiting for it when wanted. */
    private static boolean monitorHeard(String text, boolean wait) throws InterruptedException {
        // With wait, the log is polled up to 250 times at 20 ms intervals, about 5 s. Without it,
        // one pass is made, then a 20 ms sleep before returning false.
        for (int i = 0; i < (wait ? 250 : 1); i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NetMonitor")) {
                if (item.msg.contains(text)) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    @After
    public void newProcess() {
        NewProcess.reset();
    }

    @Test
    public void startInitsTheLibraryWithTheFetcherTheTrimRegistryAndTheCacheKeys() throws Exception {
        assertTrue(FrescoUtilsImpl.isHasInited());
        ImagePipelineConfig config = config();
        assertTrue(config.getNetworkFetcher() instanceof FrescoNetworkFetcher);
        assertTrue(config.getMemoryTrimmableRegistry() instanceof FrescoMemoryRegistry);
        assertSame(ImageCacheOptions.getDefault(), config.getCacheKeyFactory());
        // An image the disk cache holds from its https url is found by its http url.
        CacheKey key = config.getCacheKeyFactory().getEncodedCacheKey(ImageRequest.fromUri("https://img.example/a.png"), null);
        // Writes three bytes straight into the main disk cache, with no network involved.
        ImagePipelineFactory.getInstance().getMainFileCache().insert(key, out -> out.write(new byte[]{1, 2, 3}));
        Uri http = Uri.parse("http://img.example/a.png");
        assertTrue(FrescoUtilsImpl.isImageDownloaded(http));
        assertEquals(3, FrescoUtilsImpl.getCachedImageOnDisk(http).length());
        // A url that was never cached is not reported as downloaded.
        assertFalse(FrescoUtilsImpl.isImageDownloaded(Uri.parse("http://img.example/b.png")));
    }

    @Test
    public void fetchStreamsTheImageToTheConsumerAndTellsTheMonitor() throws Exception {
        // A 206 status fits the ranged request that the offset of 2 produces.
        server.enqueue(new MockResponse().setResponseCode(206).setBody("pixels"));
        String url = server.url("/img/a.png?w=1").toString();
        Received received = new Received();

        FrescoNetworkFetcher.TimedFetchState state = fetch(url, 2, received);
        received.await();
        // A rangeOffset of 2 becomes the open-ended header bytes=2-.
        assertEquals("bytes=2-", server.takeRequest().getHeader("Range"));
        assertEquals("pixels", received.body);
        // The length handed to the callback equals the 6-byte body.
        assertEquals(6, received.length);
        assertTrue(monitorHeard("200 " + url, true));
        FrescoNetworkFetcher fetcher = (FrescoNetworkFetcher) config().getNetworkFetcher();
        // Completion is reported by hand, as the pipeline would after consuming 6 bytes, so that
        // getExtraMap can report the size and the timings.
        fetcher.onFetchCompletion(state, 6);
        Map<String, String> extra = fetcher.getExtraMap(state, 6);
        assertEquals("6", extra.get("image_size"));
        // the response and the completion were timed
        assertTrue(Long.parseLong(extra.get("queue_time")) >= 0 && Long.parseLong(extra.get("fetch_time")) >= 0);
    }

    @Test
    public void failuresEndTheFetchAndAreReportedButACancelIsNot() throws Exception {
        // A url the client cannot take fails at once.
        Received bad = new Received();
        // The url with a space fails before the fetch call returns, so failure is checked at once
        // with no await.
        fetch("http://bad host/a.png", 0, bad);
        assertTrue(bad.failure != null);

        // Cancelled on the main thread while the server holds the reply.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.enqueue(new MockResponse().setResponseCode(404));
        String slow = server.url("/slow.png").toString();
        Received cancelled = new Received();
        FrescoNetworkFetcher.TimedFetchState state = fetch(slow, 0, cancelled);
        // Waiting until the server holds the request makes sure the cancel hits a call that is in
        // flight.
        server.takeRequest();
        ((BaseProducerContext) state.getContext()).cancel();
        cancelled.await();
        // The cancel arrives through onFailure with the message "Canceled", not through
        // onCancellation.
        assertEquals("Canceled", cancelled.failure.getMessage());

        String missing = server.url("/missing.png").toString();
        Received notFound = new Received();
        fetch(missing, 0, notFound);
        notFound.await();
        assertEquals(404, ((HttpResponseException) notFound.failure).getStatusCode());
        assertTrue(monitorHeard("404 " + missing, true));
        // The cancelled url never reached the monitor. One pass is enough here because the wait
        // for the 404 line above already gave the monitor time.
        assertFalse(monitorHeard(slow, false));
    }

    /** The pipeline's side of a fetch. */
    private static class Received implements NetworkFetcher.Callback {
        final CountDownLatch done = new CountDownLatch(1);
        String body;
        int length;
        Throwable failure;

        @Override
        public void onResponse(InputStream in, int length) throws IOException {
            // The whole stream is read inside the callback before the latch counts down, so body
            // is set when await returns.
            body = Okio.buffer(Okio.source(in)).readUtf8();
            this.length = length;
            done.countDown();
        }

        @Override
        public void onFailure(Throwable throwable) {
            failure = throwable;
            done.countDown();
        }

        @Override
        public void onCancellation() {
            done.countDown();
        }

        Received await() throws InterruptedException {
            // Fails the test if no callback arrives within 10 s.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }
}
