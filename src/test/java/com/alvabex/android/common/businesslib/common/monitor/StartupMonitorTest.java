package com.alvabex.android.common.businesslib.common.monitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * The launch's post-launch idle tasks (CommonLaunchService.scheduleIdleTasks), queued through
 * StartupMonitor at the start. Instrumenting the idle package gives the test a sandbox of its
 * own, so the launch stage is that of a first start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.alvabex.android.common.businesslib.common.monitor.idle")
public class StartupMonitorTest {

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    // The device reports are collected on a background pool.
    private static boolean reported(String event) throws InterruptedException {
        for (int i = 0; i < 500 && !logged("AppLog", "\"" + event + "\""); i++) {
            Thread.sleep(20);
        }
        return logged("AppLog", "\"" + event + "\"");
    }

    @Test
    public void idleTasksWaitForTheLaunchStageThenRunOnTheirDelays() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(Duration.ofMinutes(11));
        assertFalse(logged("VISION", "init"));
        assertFalse(logged("Repair", "fix"));
        assertFalse(logged("AppLog", "ott_device_hardware_result"));

        // What the home page's first draw does.
        StartupMonitor.advanceLaunchStage();
        main.idleFor(Duration.ofSeconds(1));
        assertTrue(logged("VISION", "init"));
        assertFalse(logged("Repair", "fix"));

        main.idleFor(Duration.ofMinutes(1));
        assertTrue(logged("Repair", "fixStageFright4"));
        assertTrue(logged("Repair", "fixSkPaintDestructor4"));
        assertTrue(reported("ott_device_hardware_result_on_use_1min"));
        assertFalse(logged("AppLog", "ott_device_hardware_result_on_use_5min"));
        main.idleFor(Duration.ofMinutes(4));
        assertTrue(reported("ott_device_hardware_result_on_use_5min"));
        main.idleFor(Duration.ofMinutes(5));
        assertTrue(reported("ott_device_hardware_result_on_use_10min"));
    }
}
