package com.alvabex.android.common.businesslib.common.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.alvabex.android.common.businesslib.common.app.BaseAppData;
import com.alvabex.android.common.businesslib.common.monitor.MonitorLogger;
import com.alvabex.android.common.businesslib.common.network.NetHostUtils;
import com.alvabex.android.common.businesslib.common.network.TTNetDependImpl;
import com.alvabex.android.common.businesslib.settings.SettingsHandler;
import com.alvabex.android.privacy.PrivacyDrawables;
import com.alvabex.android.tv.LocalApiHost;
import com.alvabex.android.tv.NewProcess;
import com.alvabex.android.tv.connection.LongConnectionListener;
import com.alvabex.android.tv.hostbase.service.IAppLaunchService;
import com.alvabex.android.tv.module.home.view.MainActivity;
import com.bytedance.frameworks.a.a.a_2;
import com.bytedance.module.container.AppServiceManager;

import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Server settings: fetched when an activity resumes, applied to the items, heard by the settings handlers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SettingsTestApp.class)
public class AppSettingsManagerTest {
    private static final String REPLY = "{\"message\":\"success\",\"data\":{\"default\":{},\"app\":"
            + "{\"ab_version\":\"v9\",\"last_hint_version\":9,\"tv_tech_config\":{\"toast_fix\":1}}}}";

    private final MockWebServer server = new MockWebServer();
    private final AtomicInteger fetches = new AtomicInteger();
    private final AppSettingsManager manager = AppSettingsManager.getInstance();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!request.getPath().startsWith("/service/settings/v2/?app=1")) {
                    return new MockResponse().setResponseCode(404);
                }
                fetches.incrementAndGet();
                return new MockResponse().setBody(REPLY);
            }
        });
        server.start();
        // The API host, and 127.0.0.1 as a mapped API host so the request interceptor sends the
        // settings URL with the API host's scheme; the host map is built once per process.
        LocalApiHost.use(server);
        // The manager outlives the test's app in this JVM (and the attach-time payload counts as
        // an apply): start from no request yet and over an hour since the last apply.
        manager.fetchInProgress = false;
        manager.lastFetchTime = 0;
        manager.lastRequestTime = 0;
        PrivacyDrawables.INSTANCE.markPrivacyAgreed();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        ReflectionHelpers.setStaticField(NetHostUtils.class, "apiHost", null);
        ReflectionHelpers.setStaticField(NetHostUtils.class, "apiSchema", null);
        ReflectionHelpers.setStaticField(NetHostUtils.class, "apiHostMap", null);
        AppSettingsTest.reset();
        NewProcess.reset();
    }

    @Test
    public void attachAppliesTheUrgentSettingsFile() {
        assertEquals("urgent", AppSettings.getInstance().abVersion.get());
        assertTrue(AppSettings.getInstance().defaultSettingLoaded.enable());
    }

    @Test
    public void resumeFetchesSettingsAppliesThemAndTellsTheHandlers() throws Exception {
        RecordingHandler handler = new RecordingHandler();
        a_2.a(SettingsHandler.class, handler);
        storeIds();
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitApplied();

        assertEquals(1, fetches.get());
        assertEquals("v9", AppSettings.getInstance().abVersion.get());
        assertTrue(AppSettings.getInstance().toastFix.enable());
        assertEquals(0, (int) AppSettings.getInstance().lastHintVersion.get());
        assertEquals("v9", handler.heard.getString("ab_version"));
        assertTrue(a_2.a(SettingsHandler.class).contains(LongConnectionListener.instance));
        // neither reply turns the monitor switch on
        assertFalse(MonitorLogger.isEnabled("api_all"));
    }

    /** A later launch: AppLog's ids are stored and the urgent reply turns the monitor switch on. */
    public static class MonitoredLaunchApp extends SettingsTestApp {
        @Override
        public void attachBaseContext(Context base) {
            storeIds(base);
            super.attachBaseContext(base);
        }

        @Override
        String urgentReply() {
            return URGENT_REPLY.replace("\"urgent\"", "\"urgent\",\"monitor_switch\":true");
        }
    }

    @Test
    @Config(application = MonitoredLaunchApp.class)
    public void monitorSdkStartsWhenTheSettingsAtLaunchTurnItsSwitchOn() throws Exception {
        // The monitor SDK starts on a thread of its own once the switch is on.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("Apm").size() < 2; i++) {
            Thread.sleep(20);
        }
        assertTrue(MonitorLogger.isEnabled("api_all"));
        assertEquals("start", ShadowLog.getLogsForTag("Apm").get(1).msg);
    }

    @Test
    public void fetchWaitsForIdsThenAnHourAfterApplyAndTwoMinutesAfterRequest() throws Exception {
        // Without the ids the request waits for AppLog's next remote config update.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, manager.lastRequestTime);
        storeIds();
        BaseAppData.inst().onRemoteConfigUpdate(true);
        awaitApplied();
        assertEquals(1, fetches.get());

        // Within the hour since the apply.
        long requested = manager.lastRequestTime;
        activity.pause().resume();
        assertEquals(requested, manager.lastRequestTime);
        // Over an hour since the apply, one minute since the request.
        manager.lastFetchTime -= 61 * 60 * 1000;
        manager.lastRequestTime = requested -= 60 * 1000;
        activity.pause().resume();
        assertEquals(requested, manager.lastRequestTime);
        // The app quits (the plugin tells the launch service) and a later start turns the
        // interceptors on again (the cast service does): the fetch goes to the API host once more.
        AppServiceManager.get(IAppLaunchService.class).onAppQuit();
        TTNetDependImpl.getInstance().enableInterceptors();
        manager.lastRequestTime = requested -= 2 * 60 * 1000;
        activity.pause().resume();
        assertTrue(manager.lastRequestTime > requested);
        awaitApplied();
        assertEquals(2, fetches.get());
    }

    /** Where the device register keeps the ids AppLog hands out. */
    private static void storeIds() {
        storeIds(RuntimeEnvironment.getApplication());
    }

    private static void storeIds(Context context) {
        SharedPreferences stats = context.getSharedPreferences("applog_stats", 0);
        stats.edit().putString("device_id", "1001").putString("install_id", "2002").commit();
    }

    private void awaitApplied() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!manager.fetchInProgress && fetches.get() > 0) {
                return;
            }
            Thread.sleep(20);
        }
        fail("no settings applied");
    }

    private static class RecordingHandler implements SettingsHandler {
        JSONObject heard;

        public boolean isValid(JSONObject json) {
            heard = json;
            return false;
        }

        public void reset() {
        }

        public void onPrefsReady(SharedPreferences prefs) {
        }

        public void onSettingsLoaded(JSONObject json) {
        }

        public void onEditorReady(SharedPreferences.Editor editor) {
        }

        public void refresh() {
        }
    }
}
