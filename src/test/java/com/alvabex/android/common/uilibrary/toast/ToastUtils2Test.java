/*
 * Launches MainActivity from the launcher intent and shows notices through ToastUtils2, advancing
 * the main looper's clock with idleFor to see when each snackbar leaves. A snackbar is found by
 * its toast_tag view inside the activity's content, while toasts are read from ShadowToast. Once
 * the activity is destroyed, the same call must fall back to a toast.
 */
package com.alvabex.android.common.uilibrary.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alvabex.android.tv.module.home.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * A notice on the launched launcher activity is a snackbar in its content, gone after its time;
 * with no activity left it is a toast 90 dp above the bottom.
 */
@RunWith(RobolectricTestRunner.class)
public class ToastUtils2Test {

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The message view the snackbar laid into the activity's content, or null. */
    private static View snackBar(MainActivity activity, String text) {
        // Returns null when no tagged view exists or it shows other text, so a notice that is gone
        // or was replaced reads as null.
        View view = activity.findViewById(android.R.id.content).findViewWithTag("toast_tag");
        return view != null && text.equals(((TextView) view).getText().toString()) ? view : null;
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewWithTag("toast_tag")).getText().toString();
    }

    @Test
    public void noticeIsASnackBarForItsTimeThenAToastWithoutActivity() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();

        ToastUtils2.showText(app, "short", Toast.LENGTH_SHORT);
        assertTrue(snackBar(activity, "short").isShown());
        assertNull(ShadowToast.getLatestToast());
        // The short notice still shows at 1,450 ms and is gone 100 ms later, which puts its time
        // between 1.45 s and 1.55 s.
        idle(1_450);
        assertTrue(snackBar(activity, "short").isShown());
        idle(100);
        assertNull(snackBar(activity, "short"));

        ToastUtils2.showTextDefault(app, "long");
        // Bracketed the same way, the default notice lasts between 2.7 s and 2.8 s.
        idle(2_700);
        assertTrue(snackBar(activity, "long").isShown());
        idle(100);
        assertNull(snackBar(activity, "long"));

        // A toast hides the snackbar shown before it.
        ToastUtils2.showText(app, "replaced", Toast.LENGTH_LONG);
        ToastUtils2.showToast(app, "toast", Toast.LENGTH_SHORT);
        assertNull(snackBar(activity, "replaced"));
        assertEquals("toast", toastText());

        // With the only activity destroyed, the next notice has to become a Toast.
        controller.pause().stop().destroy();
        ToastUtils2.showText(app, "no activity", Toast.LENGTH_LONG);
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("no activity", toastText());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, toast.getGravity());
        // The offset is 90 dp converted through dipToPx, so the toast sits 90 dp above the bottom
        // edge.
        assertEquals(ToastUtils2.dipToPx(90), toast.getYOffset());
    }
}
