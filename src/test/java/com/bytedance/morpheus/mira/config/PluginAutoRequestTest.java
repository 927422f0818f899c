package com.bytedance.morpheus.mira.config;

import static com.bytedance.morpheus.mira.config.ConfigServer.await;
import static com.bytedance.morpheus.mira.config.ConfigServer.idle;
import static org.junit.Assert.assertEquals;

import com.alvabex.android.tv.module.home.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

/** Auto requests: at each coming to the foreground, and in the background every 1800 s or at the server's interval, 300 s at least. */
@RunWith(RobolectricTestRunner.class)
public class PluginAutoRequestTest {

    @Test
    public void backgroundRequestsFollowTheServersIntervalWithItsFloor() throws Exception {
        ConfigServer config = new ConfigServer();
        config.intervals.addAll(Arrays.asList(100L, 600L, 200L, 600L));
        try {
            ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
            await(() -> config.autoRequests.get() == 1);
            activity.pause().stop();
            idle(Duration.ofSeconds(1799));
            assertEquals(1, config.autoRequests.get());
            idle(Duration.ofSeconds(1));
            assertEquals(2, config.autoRequests.get());
            // Its reply set 600 s; the next one's 200 s is under the floor and leaves 600 s.
            idle(Duration.ofSeconds(599));
            assertEquals(2, config.autoRequests.get());
            idle(Duration.ofSeconds(1));
            assertEquals(3, config.autoRequests.get());
            idle(Duration.ofSeconds(600));
            assertEquals(4, config.autoRequests.get());
            // Back in the foreground: a request at once, none from the schedule.
            activity.start();
            idle(Duration.ofSeconds(600));
            assertEquals(5, config.autoRequests.get());
        } finally {
            config.server.shutdown();
        }
    }
}
