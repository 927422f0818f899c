/*
 * Drives the launcher activity MainActivity under Robolectric the way a user's start reaches it,
 * and checks where it sends the user: the privacy consent dialog, the wait for the business
 * plugin, the hand-over to the plugin's main page, relaunches of proxied or uncreatable
 * activities, and channel-specific themes and links. The tests share one flow. A test may first
 * store consent with agreed() and install the plugin apk with installPlugin(). It then builds the
 * activity from launchIntent(), advances the main looper's clock with idle(), and reads the
 * splash's started intents and finishing state. Tests that change AppSettings flags restore them
 * in finally blocks.
 */
package com.alvabex.android.tv.module.home.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alvabex.android.business.tvbase.base.app.schema.AdsAppActivity;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.plugin.XGPluginHelper;
import com.alvabex.android.common.businesslib.plugin.opt.FallbackActivity;
import com.alvabex.android.common.businesslib.plugin.opt.ProxyMiraInstrumentation;
import com.alvabex.android.privacy.NewUserPrivacyDialogV2;
import com.alvabex.android.tv.NewProcess;
import com.alvabex.android.tv.R;
import com.alvabex.android.tv.hostbase.service.IPluginService;
import com.bytedance.mira.Mira;
import com.veldavia.builddependencies.dependency.ServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * The launcher as a user starts it, after the app's start. The business plugin is the stand-in in
 * stubs/ (com.alvabex.tv.plugin), installed from the test data file business_plugin.apk (made by
 * aapt from a manifest with package com.alvabex.tv.plugin and
 * application android:name="com.alvabex.tv.plugin.PluginApplication"); its splash hand-over starts
 * the plugin's main page and closes the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void newProcess() {
        NewProcess.reset();
    }

    /**
     * The intent the package manager resolves as the launcher entry for the app's own package,
     * which is what a home screen sends; the tests add extras to it to reach the other start
     * paths.
     */
    private Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Moves Robolectric's main looper clock forward by millis and runs every task that falls due;
     * idle(0) runs only what is already posted, such as callbacks handed over from other threads.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Consent given earlier, stored as the dialog stores it. */
    private void agreed() {
        // Uses the same preference file and key that
        // freshInstallWaitsForConsentThenHandsTheSplashToThePlugin reads back after the agree
        // click, so a splash built afterwards skips the dialog; commit() writes synchronously, so
        // the value is in place before the activity is built.
        app.getSharedPreferences("user_privacy_dialog", Context.MODE_PRIVATE).edit()
                .putBoolean("agreement_confirm", true).commit();
    }

    /** The plugin file arrives and is installed, as the plugin downloader installs it. */
    private void installPlugin() throws Exception {
        // The apk is read from the test classpath, and the assertion makes a failed install stop
        // the test here rather than surface later as a missing hand-over.
        assertTrue(Mira.installPlugin(new File(getClass().getResource("/business_plugin.apk").toURI())));
        // Runs the install's follow-up work that was posted to the main thread.
        idle(0);
    }

    private void assertHandedToPlugin(Activity splash) {
        // The expected target comes from the plugin service itself, so these checks follow
        // whatever main page the plugin declares instead of a fixed class name.
        Intent main = ServiceManager.getService(IPluginService.class).getMainPageIntent(app);
        // getNextStartedActivity consumes the intent it returns, so a second call would see the
        // following start or null.
        assertEquals(main.getComponent(), shadowOf(splash).getNextStartedActivity().getComponent());
        assertTrue(splash.isFinishing());
    }

    private static boolean hasText(View view, String text) {
        // Depth-first search with an exact text match; UpdateTest's copy matches substrings
        // instead.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** ToastUtils2 shows a notice as a snackbar in the top activity's window, else as a toast. */
    private static boolean noticeShown(Activity activity, String text) {
        Toast toast = ShadowToast.getLatestToast();
        // && binds tighter than ||, so the toast is read only when the decor view has no match,
        // and a null latest toast counts as not shown.
        return hasText(activity.getWindow().getDecorView(), text) || toast != null && hasText(toast.getView(), text);
    }

    @Test
    public void freshInstallWaitsForConsentThenHandsTheSplashToThePlugin() throws Exception {
        // No consent is stored yet, so setup() shows the privacy dialog instead of proceeding.
        MainActivity splash = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NewUserPrivacyDialogV2);
        assertTrue(dialog.isShowing());

        // Nothing is handed over before consent, even with the plugin ready.
        installPlugin();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // A first disagree keeps the dialog open and switches its title to the confirm prompt,
        // giving the user a second chance.
        dialog.findViewById(R.id.privacy_disagree).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.privacy_confirm_title),
                ((TextView) dialog.findViewById(R.id.privacy_title)).getText().toString());
        dialog.findViewById(R.id.privacy_agree).performClick();
        // Runs the consent handling that the agree click posts before the dismissal and hand-over
        // are checked.
        idle(0);
        assertFalse(dialog.isShowing());
        assertTrue(app.getSharedPreferences("user_privacy_dialog", Context.MODE_PRIVATE)
                .getBoolean("agreement_confirm", false));
        assertHandedToPlugin(splash);
    }

    @Test
    public void disagreeingTwiceClosesTheSplash() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first disagree only switches the dialog; the splash keeps running.
        dialog.findViewById(R.id.privacy_disagree).performClick();
        assertFalse(splash.isFinishing());
        // The second disagree closes both the dialog and the splash and stores no consent.
        dialog.findViewById(R.id.privacy_disagree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(splash.isFinishing());
        assertFalse(app.getSharedPreferences("user_privacy_dialog", Context.MODE_PRIVATE)
                .getBoolean("agreement_confirm", false));
    }

    @Test
    public void missingPluginIsWaitedForUntilItsInstall() throws Exception {
        agreed();
        MainActivity splash = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        // With enterPluginViaResult left on, 30 s without a plugin neither closes the splash nor
        // starts anything; the splash keeps waiting until the install below.
        idle(30_000);
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        installPlugin();
        assertHandedToPlugin(splash);
    }

    @Test
    public void installedPluginIsWaitedForUntilItsBackgroundLoad() throws Exception {
        agreed();
        // A later start: the file was installed before (no first-install listener waits for it),
        // and the start loads it on a background thread.
        ((List<?>) ReflectionHelpers.getStaticField(XGPluginHelper.class, "sFirstInstallListeners")).clear();
        installPlugin();
        MainActivity splash = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
        assertNull(shadowOf(splash).getNextStartedActivity());

        // join() returns only after the load has run on its own thread. The next assertion shows
        // that the hand-over still waits for the main looper.
        Thread load = new Thread(() -> Mira.loadPlugin("com.alvabex.tv.plugin"));
        load.start();
        load.join();
        // The load callback hands over on the main thread.
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(0);
        assertHandedToPlugin(splash);
    }

    @Test
    public void missingPluginIsPolledWithANoticeThenTheSplashCloses() {
        agreed();
        // With enterPluginViaResult off, the splash polls for the plugin instead of waiting for
        // its install; the finally block turns the flag back on for later tests.
        AppSettings.getInstance().enterPluginViaResult.set(false);
        try {
            MainActivity splash = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
            // Polls after 100, 400, ... 6400 ms; the notice comes with the sixth, 5.5 s in.
            String installing = app.getString(R.string.plugin_installing);
            // The windows of the steps below bracket each event. The notice is absent at 5.4 s and
            // present at 5.6 s. The splash is still open at 20.3 s (5.6 + 14.7) and finishing by
            // 20.5 s.
            idle(5_400);
            assertFalse(noticeShown(splash, installing));
            idle(200);
            assertTrue(noticeShown(splash, installing));
            idle(14_700);
            assertFalse(splash.isFinishing());
            idle(200);
            assertTrue(splash.isFinishing());
        } finally {
            AppSettings.getInstance().enterPluginViaResult.set(true);
        }
    }

    @Test
    public void proxiedIntentIsRelaunchedWithoutUriGrants() throws Exception {
        agreed();
        installPlugin();
        // The own-package target carries every URI-grant flag plus NEW_TASK, so the flag check
        // below shows which flags the relaunch keeps.
        Intent own = new Intent().setClassName(app, AdsAppActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        MainActivity splash = Robolectric.buildActivity(MainActivity.class,
                launchIntent().putExtra("proxy_instrumentation_hook_intent", own)).setup().get();
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(own.getComponent(), started.getComponent());
        // An exact match: the four grant flags are dropped and only NEW_TASK remains.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertTrue(splash.isFinishing());

        // A target in another package is not started, yet the splash still finishes.
        Intent other = new Intent().setClassName("com.example.other", "com.example.other.Main");
        splash = Robolectric.buildActivity(MainActivity.class,
                launchIntent().putExtra("proxy_instrumentation_hook_intent", other)).setup().get();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void activityThatCannotBeCreatedFallsBackToTheLauncherWhichRelaunchesIt() throws Exception {
        agreed();
        installPlugin();
        // The framework's instrumentation, as the ActivityThread asks it for an activity.
        Intent missing = new Intent().setClassName(app, "com.alvabex.android.tv.MissingActivity");
        // Asks the instrumentation for a class that does not exist in the app; instead of failing,
        // it returns a FallbackActivity.
        Activity created = new ProxyMiraInstrumentation().newActivity(app.getClassLoader(), missing.getComponent().getClassName(), missing);
        assertTrue(created instanceof FallbackActivity);
        // Setting up the fallback finishes it at once. Its destroy() comes before the launcher
        // start is read from the application.
        ActivityController<Activity> fallback = ActivityController.of(created, missing).setup();
        assertTrue(created.isFinishing());
        fallback.destroy();

        Intent launcher = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), launcher.getComponent());
        MainActivity splash = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The launcher rebuilt from the fallback's intent starts the component that could not be
        // created.
        assertEquals(missing.getComponent(), shadowOf(splash).getNextStartedActivity().getComponent());
    }

    @Test
    public void skipSplashLoadingShowsTheLaunchScreenWhenThePluginIsThere() throws Exception {
        agreed();
        installPlugin();
        // Restored to false in finally so later tests keep the normal splash theme.
        AppSettings.getInstance().skipSplashLoading.set(true);
        try {
            MainActivity splash = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
            // Only launch_screen sets the logo drawable as the window background.
            assertEquals(R.drawable.launch_screen_background, splash.getTheme()
                    .obtainStyledAttributes(new int[] {android.R.attr.windowBackground}).getResourceId(0, 0));
        } finally {
            AppSettings.getInstance().skipSplashLoading.set(false);
        }
    }

    @Test
    public void channelsPickThemeAndLinks() throws Exception {
        agreed();
        installPlugin();
        // With this channel the splash gets a translucent theme and finishes without starting
        // anything.
        BaseApplication.getInst().setChannel("hebei");
        MainActivity splash = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
        assertTrue(splash.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent})
                .getBoolean(0, false));
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // With this channel the theme is opaque, and an open_url extra is forwarded to
        // AdsAppActivity as the intent data, with skip_plugin set.
        BaseApplication.getInst().setChannel("joyu_fujian");
        String link = "snssdk1840://detail/enter_detail?album_id=12";
        splash = Robolectric.buildActivity(MainActivity.class, launchIntent().putExtra("open_url", link)).setup().get();
        assertFalse(splash.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent})
                .getBoolean(0, false));
        Intent ads = shadowOf(splash).getNextStartedActivity();
        assertEquals(new ComponentName(app, AdsAppActivity.class), ads.getComponent());
        assertTrue(ads.getBooleanExtra("skip_plugin", false));
        assertEquals(link, ads.getDataString());
        assertTrue(splash.isFinishing());
    }
}
