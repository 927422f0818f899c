/*
 * Robolectric tests of UrgentActivity against one MockWebServer that serves as both the API host
 * and the CDN host. setUp installs a dispatcher that routes by path, redirects both hosts to it,
 * and only then builds the activity, whose start sends the exception report. The dispatcher writes
 * report, and reads md5, apk and slowApk, which the tests set. Those fields cross between the
 * server's threads and the test thread. await polls a condition while running the main looper.
 */
package com.bytedance.urgent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.alvabex.android.common.businesslib.common.network.NetHostUtils;
import com.alvabex.android.tv.LocalApiHost;
import com.alvabex.android.tv.NewProcess;
import com.alvabex.android.tv.SignedArchive;
import com.alvabex.android.tv.module.home.view.MainActivity;
import com.bytedance.common.utility.DigestUtils;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rescue screen against a local API and CDN host: its exception report, its clean tile and its version update. */
@RunWith(RobolectricTestRunner.class)
public class UrgentActivityTest {
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set on a server thread when the report arrives; volatile so the polling test thread sees it.
     */
    private volatile RecordedRequest report;
    /**
     * Returned by the version check; each test step sets it before clicking, so that download is
     * accepted or rejected.
     */
    private volatile String md5;
    private byte[] apk;
    /**
     * Switches the apk download to a throttled body so a second click can land while the first
     * download is still running.
     */
    private volatile boolean slowApk;
    private UrgentActivity activity;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // The report is recorded and then falls through to the default success body.
                if (path.startsWith("/monitor/collect/c/exception")) {
                    report = request;
                } else if (path.startsWith("/check_version/v6/")) {
                    // The dispatcher answers the /obj/tv.apk path of this download URL.
                    return new MockResponse().setBody("{\"message\":\"success\",\"data\":{\"download_url\":"
                            + "\"https://sf1.pstatp.example/obj/tv.apk\",\"md5\":\"" + md5 + "\"}}");
                } else if (path.equals("/obj/tv.apk")) {
                    MockResponse body = new MockResponse().setBody(new Buffer().write(apk));
                    // The file arrives in chunks of length/10+1 bytes every 200 ms. For 1,000
                    // bytes that is 101 bytes per chunk, 10 chunks, about 2 s; the +1 keeps the
                    // chunk size positive for files under 10 bytes.
                    return slowApk ? body.throttleBody(apk.length / 10 + 1, 200, TimeUnit.MILLISECONDS) : body;
                }
                // Every other path gets a bare success body with an empty app object.
                return new MockResponse().setBody("{\"message\":\"success\",\"data\":{\"app\":{}}}");
            }
        });
        server.start();
        LocalApiHost.use(server);
        NetHostUtils.setCdnUrl("http", "127.0.0.1:" + server.getPort());
        // Built last, so the report it sends on start goes to the server that is already running.
        activity = Robolectric.buildActivity(UrgentActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        NewProcess.reset();
    }

    /**
     * Up to 250 rounds of idling the main looper and sleeping 20 ms, about 5 s in real time; a
     * final check fails the test if the condition never held.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Test
    public void reportsTheExceptionAsJsonAndCleansTheCacheThenRestarts() throws Exception {
        // No click is needed: the report comes from the activity started in setUp.
        await(() -> report != null);
        assertTrue(report.getHeader("Content-Type"), report.getHeader("Content-Type").startsWith("application/json"));
        JSONObject body = new JSONObject(report.getBody().readUtf8());
        // Checked against the literal value the report's header is expected to carry.
        assertEquals(1840, body.getJSONObject("header").getInt("aid"));
        assertEquals("Urgent", body.getJSONArray("data").getJSONObject(0).getString("message"));

        // A file placed in the cache dir; the clean tile has to delete it before the toast
        // appears.
        File cached = new File(app.getCacheDir(), "image.0");
        assertTrue(cached.createNewFile());
        activity.findViewById(R.id.clean_container).performClick();
        assertFalse(cached.exists());
        assertEquals(app.getString(R.string.clear_cache_success), ShadowToast.getTextOfLatestToast());
        // Runs 500 ms of looper time, after which the restart of MainActivity with CLEAR_TASK is
        // expected and the rescue screen is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateTileInstallsTheDownloadOnlyWhenItsMd5Matches() throws Exception {
        apk = SignedArchive.of(app, Collections.singletonMap("classes.dex", "dex".getBytes()));
        File saved = new File(app.getFilesDir(), "urgent/xg_ott.apk");
        // A checksum the download cannot match, so the update must end in the storage error toast,
        // with no saved file and no install intent.
        md5 = "0123456789abcdef0123456789abcdef";
        activity.findViewById(R.id.update_container).performClick();
        await(() -> app.getString(R.string.urgent_error_storage).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(saved.exists());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The real digest, so the file is kept under files/urgent and an ACTION_VIEW install
        // intent is started through the app's urgent file provider.
        md5 = DigestUtils.md5Hex(apk);
        activity.findViewById(R.id.update_container).performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(app.getPackageName() + ".urgent.provider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(saved.exists());

        // the update again, then once more while that download (about 2 s) is still running
        slowApk = true;
        // The throttled download takes about 2 s; the progress dialog shows that it is under way
        // before the second click.
        activity.findViewById(R.id.update_container).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        // A click during the running download still yields only one install intent; the null check
        // below proves there is no second one.
        activity.findViewById(R.id.update_container).performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(saved.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
