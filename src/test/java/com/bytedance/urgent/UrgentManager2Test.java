/*
 * Tests of the crash-loop guard, which counts quick restarts in startup.json. Each launch imitates
 * a new process by resetting NewProcess and running a fresh TvApplication's attach and onCreate on
 * the shared base context, so only FileStore's startup.json carries the count from one launch to
 * the next. The server answers the settings endpoint with ORDERS when the query names level
 * one_crash and with SETTINGS otherwise; every other path gets an empty plugin list.
 * componentStart sends a message to the framework's main handler and idles the looper; deferred
 * urgent work runs at that point.
 */
package com.bytedance.urgent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.tv.LocalApiHost;
import com.alvabex.android.tv.NewProcess;
import com.alvabex.android.tv.application.TvApplication;
import com.bytedance.mira.Mira;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The crash-loop guard: quick starts counted in startup.json, the second's server orders and replayed start, the third's rescue screen. */
@RunWith(RobolectricTestRunner.class)
public class UrgentManager2Test {
    /**
     * Written with single quotes for readability and turned into JSON by the replace. The
     * main_background entry must not run: if it did, the latest toast would read "other level"
     * rather than "fixing".
     */
    private static final String ORDERS = ("{'message':'success','data':{'app':{'xsg_urgent_config':["
            + "{'action':'show_toast','level':'one_crash','content':'fixing'},"
            + "{'action':'show_toast','level':'main_background','content':'other level'},"
            + "{'action':'sp_replace','level':'one_crash','content':{'sp_name':'player','key':'decoder','format':'string','value':'soft'}},"
            + "{'action':'clean_file','level':'one_crash','content':{'position':'data','path':'files/broken'}},"
            + "{'action':'settings_refresh','level':'one_crash'},"
            + "{'action':'down_plugin','level':'one_crash','content':{'url':'https://api.tv-partner-a.example/api/plugin/config/v2/','packagename':'com.alvabex.tv.plugin'}}"
            + "]}}}").replace('\'', '"');
    /**
     * Carries an ab_version that the settings_refresh order makes visible in AppSettings.
     */
    private static final String SETTINGS = "{\"message\":\"success\",\"data\":{\"default\":{},\"app\":{\"ab_version\":\"refreshed\"}}}";

    private final MockWebServer server = new MockWebServer();
    private final Context base = RuntimeEnvironment.getApplication().getBaseContext();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/service/settings/v2/")) {
                    // The level=one_crash query selects the orders; other settings fetches get
                    // plain SETTINGS.
                    return new MockResponse().setBody(path.contains("level=one_crash") ? ORDERS : SETTINGS);
                }
                // This includes the plugin config request made by the down_plugin order.
                return new MockResponse().setBody("{\"message\":\"success\",\"data\":{\"plugin\":[]}}");
            }
        });
        server.start();
        LocalApiHost.use(server);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        NewProcess.reset();
    }

    /** Another start of the app in a new process: the host's attach and onCreate. */
    private BaseApplication launch() {
        // Cleared before each start so that every launch behaves as the first in a new process.
        NewProcess.reset();
        TvApplication host = new TvApplication();
        host.attachBaseContext(base);
        host.onCreate();
        return (BaseApplication) TvApplication.getDelegate();
    }

    private JSONObject startup() throws Exception {
        // FileStore keeps startup.json; its FailCount and LastStart carry the guard's state from
        // one launch to the next.
        return new JSONObject(FileStore.read(base, "startup.json"));
    }

    /** A message to the framework's main-thread handler, as the first component start brings. */
    private static void componentStart(int what) {
        // mH is private, so it is read by reflection.
        Handler mH = ReflectionHelpers.getField(ActivityThread.currentActivityThread(), "mH");
        mH.sendEmptyMessage(what);
        // Idling runs the message and anything it posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void quickStartsAreCountedAndTheThirdOpensTheRescueScreen() throws Exception {
        // the test's own start
        assertEquals(1, startup().getInt("FailCount"));
        // A second start inside the window is urgent and raises the count from 1 to 2.
        assertTrue(launch().isUrgent());
        assertEquals(2, startup().getInt("FailCount"));

        // the last start over 10 s ago counts anew
        FileStore.write(base, "startup.json", startup().put("LastStart", System.currentTimeMillis() - 11000).toString());
        // LastStart moved 11 s back, past the 10 s window, so this start counts afresh: the count
        // drops to 1 and the start is not urgent.
        assertFalse(launch().isUrgent());
        assertEquals(1, startup().getInt("FailCount"));

        assertTrue(launch().isUrgent());
        // The third quick start is urgent again and resets the count to 0, and the next component
        // start opens the rescue screen.
        assertTrue(launch().isUrgent());
        assertEquals(0, startup().getInt("FailCount"));
        componentStart(100);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UrgentActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void secondQuickStartRunsItsServerOrdersThenReplaysTheStart() throws Exception {
        // The clean_file order's path files/broken, relative to the data dir, resolves to this
        // file.
        File broken = new File(base.getFilesDir(), "broken");
        assertTrue(broken.createNewFile());
        BaseApplication second = launch();
        // its own attach skipped
        assertTrue(second.isUrgent());
        // The skipped attach leaves the plugin framework's app context on an earlier application
        // until the orders run.
        assertNotSame(second, Mira.getAppContext());

        // Runs the one_crash orders and then replays the skipped start; the assertions below check
        // each order's effect and that the framework's context is now this start's application.
        componentStart(100);
        assertEquals("fixing", ShadowToast.getTextOfLatestToast());
        assertEquals("soft", base.getSharedPreferences("player", 0).getString("decoder", null));
        assertFalse(broken.exists());
        assertEquals("refreshed", AppSettings.getInstance().abVersion.get());
        assertSame(second, Mira.getAppContext());

        // Other requests may come first, so they are skipped; each wait lasts up to 5 s, and a
        // null ends the loop.
        RecordedRequest plugin = server.takeRequest(5, TimeUnit.SECONDS);
        while (plugin != null && !plugin.getPath().startsWith("/api/plugin/config/v2/")) {
            plugin = server.takeRequest(5, TimeUnit.SECONDS);
        }
        assertNotNull("no plugin config request on the API host", plugin);
        assertEquals("POST", plugin.getMethod());
        // The down_plugin order sends a POST that names the package from its content.
        assertTrue(plugin.getBody().readUtf8().contains("\"packagename\":\"com.alvabex.tv.plugin\""));
    }
}
