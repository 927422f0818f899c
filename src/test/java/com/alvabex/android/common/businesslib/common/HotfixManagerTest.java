/*
 * Tests how HotfixManager fetches its patch list and prepares a listed patch, using one
 * MockWebServer for both the list endpoint and the patch downloads. setUp points the API and CDN
 * hosts at that server. list() builds a signed archive, stores it under its download path, swaps
 * in a new list body and asks for the list again. The test thread writes list and patches, and the
 * dispatcher reads them on the server's threads. await() polls a condition while running
 * main-looper work, and the assertions check PatchManager log lines and the files under
 * jupiter_patch.
 */
package com.alvabex.android.common.businesslib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alvabex.android.common.businesslib.common.monitor.StartupMonitor;
import com.alvabex.android.common.businesslib.common.network.NetHostUtils;
import com.alvabex.android.tv.LocalApiHost;
import com.alvabex.android.tv.NewProcess;
import com.alvabex.android.tv.SignedArchive;
import com.bytedance.common.utility.DigestUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The hotfix patch list the start asks for once the launch stage advances, and what PatchLoader does with it against a
 * local API and CDN host: download, md5, signature, unzip, patch.json and host version range, up to the dex install
 * (which a JVM class loader cannot take).
 */
@RunWith(RobolectricTestRunner.class)
public class HotfixManagerTest {
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger listRequests = new AtomicInteger();
    private final Map<String, byte[]> patches = new ConcurrentHashMap<>();
    /**
     * Volatile because the dispatcher reads it on server threads at request time; the default "[]"
     * is an empty patch list.
     */
    private volatile String list = "[]";

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // List requests are counted; any other path is looked up in patches, so an
                // unstored path such as /obj/0.patch gets a 404.
                if (request.getPath().startsWith("/api/plugin/config/v3/")) {
                    listRequests.incrementAndGet();
                    return new MockResponse().setBody("{\"message\":\"success\",\"data\":{\"patch\":" + list + "}}");
                }
                byte[] patch = patches.get(request.getPath());
                return patch == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new Buffer().write(patch));
            }
        });
        server.start();
        LocalApiHost.use(server);
        // The /obj/N.patch paths in the listed URLs are expected to be downloaded from this
        // server.
        NetHostUtils.setCdnUrl("http", "127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        NewProcess.reset();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 250 rounds of 20 ms, about 5 s, running pending main-looper callbacks each round;
        // the final assert fails if the condition never became true.
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private static boolean logged(String text) {
        // Only the PatchManager tag counts, and a substring match is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PatchManager")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private File raw(String name) {
        return new File(app.getFilesDir(), "jupiter_patch/raw/" + name);
    }

    /** Serves a signed patch of the given version and host range, listed with its md5 (or another). */
    private void list(int version, int maxHost, boolean rightMd5) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("patch.json", ("{\"patch_version\":" + version + ",\"min_host_version\":1,\"max_host_version\":" + maxHost + "}").getBytes());
        entries.put("classes.dex", ("dex " + version).getBytes());
        byte[] patch = SignedArchive.of(app, entries);
        patches.put("/obj/" + version + ".patch", patch);
        // An offline entry comes before the real one; the real entry carries either the archive's
        // md5 or a fixed hex string that does not match it.
        list = "[{\"offline\":true,\"url\":\"https://sf1.pstatp.example/obj/0.patch\",\"md5\":\"0\"},"
                + "{\"url\":\"https://sf1.pstatp.example/obj/" + version + ".patch\",\"versioncode\":" + version
                + ",\"md5\":\"" + (rightMd5 ? DigestUtils.md5Hex(patch) : "0123456789abcdef0123456789abcdef") + "\"}]";
        // The list is set before this request, because the dispatcher builds its reply from list
        // when the request arrives.
        HotfixManager.requestHotfixConfig();
    }

    @Test
    public void launchStageAdvanceAsksForTheListOnceIn120MinutesAndAnEmptyListUnapplies() throws Exception {
        // A patch of version 1 already on disk, which the empty list should remove.
        assertTrue(raw("").mkdirs());
        Files.write(raw("patch.json").toPath(), "{\"patch_version\":1}".getBytes());
        // A minute passes before the launch stage advances, and no list is requested in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(0, listRequests.get());

        StartupMonitor.advanceLaunchStage();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> listRequests.get() == 1 && !raw("").exists());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // The request reports its current patches as an empty "patch" array.
        assertEquals("[]", new JSONObject(request.getBody().readUtf8()).getJSONArray("patch").toString());

        HotfixManager.scheduleCheck();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Gives any background request time to arrive before the count is checked again.
        Thread.sleep(500);
        assertEquals(1, listRequests.get());
    }

    @Test
    public void listedPatchIsDownloadedCheckedAndPreparedUnlessItsMd5OrHostRangeIsWrong() throws Exception {
        list(2, 1000, true);
        // The dex install cannot succeed on the JVM, so this log line shows that every earlier
        // step ran.
        await(() -> logged("install patch dex failed"));
        assertTrue(new String(Files.readAllBytes(raw("patch.json").toPath()), StandardCharsets.UTF_8).contains("\"patch_version\":2"));
        // The prepared dex goes under optimized/<package>/<patch version>.
        assertTrue(new File(app.getFilesDir(), "jupiter_patch/optimized/" + app.getPackageName() + "/2/classes.dex").exists());

        list(3, 1000, false);
        await(() -> logged("md5 check error"));
        // A maximum host version of 100 is expected to fall below this app's version, so the patch
        // is rejected.
        list(4, 100, true);
        await(() -> logged("patch not support"));
        // The raw dex is still version 2's, so neither rejected patch replaced it.
        assertEquals("dex 2", new String(Files.readAllBytes(raw("classes.dex").toPath()), StandardCharsets.UTF_8));
    }
}
