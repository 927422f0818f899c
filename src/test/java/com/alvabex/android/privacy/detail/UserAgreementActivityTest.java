/*
 * Opens UserAgreementActivity the way a user reaches it. The test launches MainActivity from the
 * launcher intent, clicks the privacy policy link in the consent dialog it shows, and builds the
 * activity from the intent that click started. It then checks which tab has focus and which page
 * is visible, the URL each WebView loaded, the cover that DPAD_DOWN hides, and the enter_list
 * events counted from the AppLog tag.
 */
package com.alvabex.android.privacy.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.alvabex.android.tv.module.home.view.MainActivity;
import com.alvabex.android.tv.wasu.R;
import com.alvabex.hostcommon.proxy.utils.HostApplicationUtils;
import com.alvabex.hostcommon.proxy.utils.HostBuildUtils;
import com.alvabex.hostcommon.proxy.utils.NetHostProxyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The agreement screen the consent dialog's links open: two tabs, each showing its page; DPAD_DOWN leaves the tabs. */
@RunWith(RobolectricTestRunner.class)
public class UserAgreementActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String pageUrl(String path) {
        // Both pages share the host and these three query parameters; only the path differs.
        return "https://" + NetHostProxyUtils.getHost() + path + "?channel=" + HostApplicationUtils.getChannel()
                + "&update_version_code=" + HostApplicationUtils.getUpdateVersionCode()
                + "&cooper=" + HostBuildUtils.getPackageType();
    }

    private static String loadedUrl(UserAgreementActivity activity, int page) {
        return shadowOf((WebView) activity.findViewById(page).findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static int enterListEvents(String listName) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppLog")) {
            // Counts log lines whose JSON has the tag enter_list and the given list_name; other
            // events under the same tag are ignored.
            if (item.msg.contains("\"tag\":\"enter_list\"") && item.msg.contains("\"list_name\":\"" + listName + "\"")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void opensOnTheAskedTabAndDownLeavesTheTabs() {
        // Opened from the consent dialog on the launcher, through UserAgreementLauncher.
        MainActivity splash = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.privacy_policy_link).performClick();
        UserAgreementActivity activity = Robolectric.buildActivity(UserAgreementActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().visible().get();
        // Runs the work the activity posted to the main looper during setup before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        View userTab = activity.findViewById(R.id.btn_user);
        View privacyTab = activity.findViewById(R.id.btn_privacy);
        View cover = activity.findViewById(R.id.mine_cover);

        // The privacy link opens on the privacy tab: it has focus, its page shows, the user page
        // is gone, the cover is up, and one privacy_agreement event was logged.
        assertTrue(privacyTab.isFocused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_mine_privacy).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_mine_user).getVisibility());
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(1, enterListEvents("privacy_agreement"));
        // Both WebViews have loaded their pages, not only the visible one.
        assertEquals(pageUrl("/h5/privacy"), loadedUrl(activity, R.id.view_mine_privacy));
        assertEquals(pageUrl("/h5/user_agreement"), loadedUrl(activity, R.id.view_mine_user));

        privacyTab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(View.GONE, cover.getVisibility());

        // Counted before the focus change, so the check below needs exactly one new agreement
        // event.
        int userTabEvents = enterListEvents("agreement");
        userTab.requestFocus();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_mine_user).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_mine_privacy).getVisibility());
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(userTabEvents + 1, enterListEvents("agreement"));

        userTab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(View.GONE, cover.getVisibility());
        // After DPAD_DOWN leaves the tabs from the user tab, the privacy tab can no longer take
        // focus.
        assertFalse(privacyTab.isFocusable());
    }
}
