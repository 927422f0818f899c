package com.alvabex.android.common.businesslib.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.commonbase.ActivityTracker;
import com.alvabex.android.common.commonbase.hooks.ActivityHooks;
import com.alvabex.android.tv.R;
import com.alvabex.android.tv.hostbase.service.IAppSettingService;
import com.alvabex.android.tv.module.home.view.MainActivity;
import com.bytedance.module.container.AppServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * onAppCreate's activity hooks on a fresh install: they wait for the privacy agreement, then run
 * on the launcher activity. Instrumenting this package gives the test a sandbox of its own, so the
 * launch's statics are those of a first start, and puts BaseAppData on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.alvabex.android.common.businesslib.common.app")
public class ActivityHooksTest {

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppLog")) {
            if (item.msg.startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void hooksRunOnTheLaunchedActivityOnceThePrivacyIsAgreed() {
        Application app = RuntimeEnvironment.getApplication();
        AppServiceManager.get(IAppSettingService.class).getAppSettingSp().edit()
                .putString("event_sender_host", "verify.example")
                .putLong("event_sender_host_record_time", System.currentTimeMillis()).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        // The app's start registered the tracker: the resumed launcher puts the app in the foreground.
        assertTrue(ActivityTracker.isInForeground());
        assertNull(ActivityHooks.getActivityListener());
        assertFalse(logged("activity created: " + activity));

        ShadowDialog.getLatestDialog().findViewById(R.id.privacy_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(BaseAppData.inst(), ActivityHooks.getActivityListener());
        assertSame(BaseAppData.inst(), ActivityHooks.getResultListener());
        // The tracked top activity went through onContextCreated: settings read from storage.
        assertTrue(logged("activity created: " + activity));
        assertEquals("verify.example", BaseAppData.inst().getEventSenderHost());
        // The splash screen is not the main activity, so it does not activate the user.
        assertFalse(logged("session start"));

        // Shown for 30 s, then paused: its time goes to the session.
        long session = BaseAppData.inst().sessionDuration;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        controller.pause();
        assertEquals(session + 30, BaseAppData.inst().sessionDuration);

        // As the main activity (splash merged into main), its resume activates the user.
        AppSettings.getInstance().splashMainMerge.set(1);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("session start 1"));

        // Its stop, the last started activity's, sends the app to the background.
        controller.pause().stop();
        assertFalse(ActivityTracker.isInForeground());
    }
}
