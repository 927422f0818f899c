/*
 * Runs CrashPreviewActivity under Robolectric with a short stack text and checks that each line
 * becomes one list row, with blank rows not focusable. It then clicks restart and steps the paused
 * main looper to follow the delayed relaunch and process kill.
 */
package com.alvabex.android.common.businesslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The crash preview lists the "exception" text line by line; its restart relaunches the app. */
@RunWith(RobolectricTestRunner.class)
public class CrashPreviewActivityTest {

    @Test
    public void listsTheStackLinesAndRestartsTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Split on line breaks, this text gives four lines: the exception, the tab-indented frame,
        // an empty line and the cause, hence the expected count of 4.
        Intent intent = new Intent(app, CrashPreviewActivity.class)
                .putExtra("exception", "java.lang.IllegalStateException: x\n\tat a.B.c(B.java:1)\n\nCaused by: y");
        CrashPreviewActivity activity = Robolectric.buildActivity(CrashPreviewActivity.class, intent).setup().get();
        RecyclerView rows = activity.findViewById(R.id.rc_log);
        // RecyclerView creates its child views only after measure and layout, so getChildAt
        // returns null without these two calls.
        rows.measure(0, 0);
        rows.layout(0, 0, 960, 540);
        assertEquals(4, rows.getAdapter().getItemCount());
        TextView second = (TextView) rows.getChildAt(1);
        assertEquals("\tat a.B.c(B.java:1)", second.getText().toString());
        assertTrue(second.isFocusable());
        // A blank line takes no focus.
        assertFalse(rows.getChildAt(2).isFocusable());

        activity.findViewById(R.id.tv_restart).performClick();
        // The toast is shown at once on click, before any looper time passes.
        assertTrue(ShadowToast.shownToastCount() > 0);
        // After 300 ms nothing has been started yet, but after 500 ms in all the relaunch has
        // been. The restart delay therefore lies above 300 ms and at most 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                relaunch.getComponent());
        // Only CLEAR_TOP is checked, so other flags may be set as well.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
        // ShadowProcess records the kill of the own pid instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // Without the text the screen closes at once.
        assertTrue(Robolectric.buildActivity(CrashPreviewActivity.class, new Intent(app, CrashPreviewActivity.class))
                .setup().get().isFinishing());
    }
}
