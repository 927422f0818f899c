/*
 * Local HTTP server for the plugin config tests, run as its own MockWebServer dispatcher. The
 * constructor starts the server and points the app's API host at it, so later config requests
 * reach dispatch on the server's threads. Tests fill entries and intervals beforehand and read
 * autoRequests and lastRequest afterwards, which is why those fields are concurrent collections,
 * an atomic or volatile. The static helpers advance the Robolectric main looper and then wait on
 * the config manager's executor, so scheduled fetches run and finish before a test asserts.
 */
package com.bytedance.morpheus.mira.config;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.network.NetHostUtils;
import com.alvabex.android.privacy.PrivacyDrawables;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.GzipSource;
import okio.Okio;

/**
 * The local plugin config server, its host (plugin-config.example) mapped to the API host through
 * the app_host_mapping setting. It answers with its plugin entries (all for an auto request, the
 * asked one otherwise) and, while intervals are queued, only a config with the next interval; it
 * also serves business_plugin.apk at /plugin.apk, slowly.
 */
class ConfigServer extends Dispatcher {
    /**
     * Fields shared between the test thread and the server's dispatch threads; entries is keyed by
     * package name.
     */
    final MockWebServer server = new MockWebServer();
    final Map<String, JSONObject> entries = new ConcurrentHashMap<>();
    /**
     * Each config request polls one value; while any remain, the reply carries only that interval
     * and no plugin list.
     */
    final Queue<Long> intervals = new ConcurrentLinkedQueue<>();
    final AtomicInteger autoRequests = new AtomicInteger();
    volatile JSONObject lastRequest;
    /**
     * Loaded once; dispatch serves a clone because reading an okio Buffer consumes it, and a
     * second download would otherwise get nothing.
     */
    private final Buffer apk = new Buffer();

    ConfigServer() throws Exception {
        apk.readFrom(getClass().getResourceAsStream("/business_plugin.apk"));
        server.setDispatcher(this);
        server.start();
        NetHostUtils.setApiUrl("http", "127.0.0.1:" + server.getPort());
        AppSettings.getInstance().appHostMapping.set(Collections.singleton("plugin-config.example"));
        // Nulls the static apiHostMap after the mapping setting changes, so no map built before
        // this mapping stays in use.
        ReflectionHelpers.setStaticField(NetHostUtils.class, "apiHostMap", null);
        PrivacyDrawables.INSTANCE.markPrivacyAgreed();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // At 256 bytes per second, a 2,560-byte file takes about 10 s of real time; await steps
        // the looper once per 20 ms sleep while that runs.
        if (request.getPath().equals("/plugin.apk")) {
            return new MockResponse().setBody(apk.clone()).throttleBody(256, 1, TimeUnit.SECONDS);
        }
        if (!request.getPath().startsWith("/api/plugin/config/v2/")) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            Buffer body = request.getBody();
            // The body is gunzipped only when Content-Encoding says gzip; a body that is not JSON,
            // or a missing field below, ends in the 400 reply.
            lastRequest = new JSONObject("gzip".equals(request.getHeader("Content-Encoding"))
                    ? Okio.buffer(new GzipSource(body)).readUtf8() : body.readUtf8());
            JSONObject data = new JSONObject();
            JSONArray plugins = new JSONArray();
            // With two entries, an auto request gets both; any other request gets the entry for
            // the packagename of the first item in its plugin array.
            if (lastRequest.getBoolean("auto_request")) {
                autoRequests.incrementAndGet();
                entries.values().forEach(plugins::put);
            } else {
                plugins.put(entries.get(lastRequest.getJSONArray("plugin").getJSONObject(0).getString("packagename")));
            }
            // With intervals [100, 600], the first request gets interval 100, the second 600, and
            // the third the plugin list.
            Long interval = intervals.poll();
            if (interval != null) {
                data.put("config", new JSONObject().put("auto_request_interval", interval));
            } else {
                data.put("plugin", plugins);
            }
            return new MockResponse().setBody(new JSONObject().put("data", data).toString());
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    /**
     * Each entry has versioncode 1 and points at this server's /plugin.apk, so every entry
     * downloads the same file and the md5 alone decides whether it passes.
     */
    JSONObject entry(String packageName, String md5) throws Exception {
        return new JSONObject().put("packagename", packageName).put("versioncode", 1).put("md5", md5)
                .put("url", server.url("/plugin.apk").toString()).put("wifionly", false).put("download_type", 0);
    }

    /** Waits for the config fetches on their thread. */
    static void drainFetches() throws Exception {
        ((ExecutorService) ReflectionHelpers.getStaticField(PluginConfigManager.class, "executor")).submit(() -> { }).get();
    }

    /**
     * Advances the main looper's clock by the given span, then blocks until fetches queued on the
     * executor have finished.
     */
    static void idle(Duration duration) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        drainFetches();
    }

    /** Runs the main looper a second at a time (the dispatcher's delays) until done. */
    static void await(BooleanSupplier done) throws Exception {
        // At most 600 rounds, each sleeping 20 ms of real time and advancing one second of looper
        // time: about 12 s of sleep and 600 s of simulated time before the test fails.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        if (!done.getAsBoolean()) {
            fail("not reached");
        }
    }
}
