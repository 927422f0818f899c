package com.alvabex.android.common.businesslib.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.alvabex.android.tv.NewProcess;
import com.alvabex.tv.lelink.LelinkHelper;
import com.alvabex.tv.plugin.cast_sink.aidl_impl.HostSinkProxyImpl;
import com.bytedance.mira.Mira;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;

/**
 * The cast service with the cast plugin installed (the stand-in in stubs/, its file cast_plugin.apk
 * made by aapt from a manifest with package com.alvabex.tv.lelink), and the sink binder proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class LelinkCheckTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppLog")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The top task: the cast's own activity alone (background) or more. */
    private void topTaskActivities(int count) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numActivities = count;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @After
    public void newProcess() {
        NewProcess.reset();
    }

    @Test
    public void castServiceSavesTheLogoStartsTheServerAndOpensTheAppAfterABackgroundCast() throws Exception {
        assertTrue(Mira.installPlugin(new File(getClass().getResource("/cast_plugin.apk").toURI())));
        Robolectric.buildService(LelinkCheck.class).create();
        // The service sets up on its own thread; the server's start is reported as a cast result.
        for (int i = 0; i < 500 && !logged("\"result\":\"success\""); i++) {
            Thread.sleep(20);
        }
        assertTrue(logged("\"cast_screen_result\""));
        assertTrue(logged("\"result\":\"success\""));
        assertTrue(new File(app.getFilesDir(), "loading.png").length() > 0);

        LelinkHelper.LelinkListener listener = ReflectionHelpers.getField(LelinkHelper.getInstance(), "listener");
        topTaskActivities(2);
        listener.onCastStart("k1", "app", "uid", false);
        listener.onCastEnd("k1", "app", "uid");
        assertTrue(logged("\"cast_video_over\""));
        // an end whose start this process never saw (it was restarted in between) still goes out
        listener.onCastEnd("k0", "app", "restarted");
        assertTrue(logged("\"did\":\"restarted\""));
        assertNull(shadowOf(app).getNextStartedActivity());

        topTaskActivities(1);
        listener.onCastStart("k2", "app", "uid", true);
        listener.onCastEnd("k2", "app", "uid");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.alvabex.android.business.tvbase.base.app.schema.AdsAppActivity", opened.getComponent().getClassName());
        assertEquals("snssdk1840://home//enter_category", opened.getStringExtra("open_url"));
    }

    @Test
    public void sinkBindReturnsThePluginsBinder() {
        SinkServiceProxy proxy = Robolectric.buildService(SinkServiceProxy.class).create().get();
        IBinder binder = proxy.onBind(new Intent());
        assertTrue(binder instanceof HostSinkProxyImpl);
        assertSame(binder, proxy.onBind(new Intent()));
    }
}
