/*
 * Tests the app update path that the business plugin's main page starts, against a MockWebServer
 * that serves both the version check and the apk. Each test scripts the server's reply with
 * serve(), starts HomeActivity through startMainPage(), which waits until UpdateHelper records a
 * check, and then acts on the UpdateDialog or UpdateActivity. The reply and check count are shared
 * with the server thread, and installs() drains the application's started intents to count
 * installer launches. tearDown() clears the host settings, UpdateHelper and UpdateDialog statics,
 * the FileProvider cache and the app_setting preferences, so each test starts without a prior
 * check, dialog or hint.
 */
package com.alvabex.android.tv.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.FileProvider;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.Toast;

import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.app.settings.SettingsTestApp;
import com.alvabex.android.common.businesslib.common.network.NetHostUtils;
import com.alvabex.android.common.businesslib.common.network.NetworkUtilsCompat2;
import com.alvabex.android.privacy.PrivacyDrawables;
import com.alvabex.android.tv.LocalApiHost;
import com.alvabex.android.tv.NewProcess;
import com.alvabex.android.tv.business.update.UpdateActivity;
import com.alvabex.android.tv.hostbase.service.IPluginService;
import com.alvabex.android.tv.hostbase.service.update.IUpdateService;
import com.alvabex.android.tv.module.home.view.MainActivity;
import com.alvabex.tv.plugin.feed.home.view.HomeActivity;
import com.bytedance.mira.Mira;
import com.bytedance.module.container.AppServiceManager;
import com.veldavia.builddependencies.dependency.ServiceManager;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * App update from the business plugin's main page (the stand-in HomeActivity, which the plugin's
 * main page helper BaseMainHelper serves): the version check against a local API host, the
 * dialog, the download with its md5 check, the install, and UpdateActivity. The app is
 * SettingsTestApp, whose settings, received at attach, allow the check (update_sdk).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SettingsTestApp.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One server per test instance, started in setUp and shut down in tearDown; its random port
     * feeds both the API and the CDN host.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Incremented on the server's thread for each version check and read on the test thread, hence
     * atomic.
     */
    private final AtomicInteger checks = new AtomicInteger();
    private byte[] apk;
    /**
     * Written by serve() on the test thread and read by the dispatcher on the server thread, hence
     * volatile; tests may change it between checks.
     */
    private volatile String reply;
    /**
     * Running total of installer intents, kept across calls because installs() consumes the
     * intents it counts.
     */
    private int installs;

    @Before
    public void setUp() throws Exception {
        apk = Files.readAllBytes(new File(getClass().getResource("/business_plugin.apk").toURI()).toPath());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any path under the versioned check endpoint gets the current reply, whatever its
                // query. The apk path gets the test apk's bytes, and anything else gets a 404.
                if (request.getPath().startsWith("/check_version/v6/")) {
                    checks.incrementAndGet();
                    return new MockResponse().setBody(reply);
                }
                if (request.getPath().equals("/update.apk")) {
                    return new MockResponse().setBody(new Buffer().write(apk));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // The API and CDN hosts, and 127.0.0.1 as a mapped API host so requests keep its scheme.
        LocalApiHost.use(server);
        NetHostUtils.setCdnUrl("http", "127.0.0.1:" + server.getPort());
        // Marks the privacy agreement as given, so the update flow is not held back by consent.
        PrivacyDrawables.INSTANCE.markPrivacyAgreed();
        // On Wi-Fi, where soft hints show; the network type is read again.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ReflectionHelpers.setStaticField(NetworkUtilsCompat2.class, "lastNetworkCheckTime", 0L);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        ReflectionHelpers.setStaticField(NetHostUtils.class, "apiHost", null);
        ReflectionHelpers.setStaticField(NetHostUtils.class, "apiSchema", null);
        ReflectionHelpers.setStaticField(NetHostUtils.class, "apiHostMap", null);
        ReflectionHelpers.setStaticField(NetHostUtils.class, "cdnHost", null);
        ReflectionHelpers.setStaticField(NetHostUtils.class, "cdnSchema", null);
        // The next test's app starts as a new process: no update helper, no dialog shown, no
        // file provider roots in another files dir, no hint given yet.
        UpdateHelper.mInstance = null;
        // The dialog's static shown flag would otherwise make the next test's dialog count as
        // already shown.
        UpdateDialog.shown = false;
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        app.getSharedPreferences("app_setting", Context.MODE_PRIVATE).edit().clear().commit();
        // Clearing the preferences alone is not enough while the cached AppSettings instance still
        // holds old values; nulling it and calling getInstance() builds a fresh one.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        AppSettings.getInstance();
        NewProcess.reset();
    }

    /** The server's version info: 4.4.0 (or the installed 4.3.0), the apk's md5 or another. */
    private void serve(int version, boolean force, boolean rightMd5) throws Exception {
        // The digest becomes a positive BigInteger (signum 1), and %032x pads it to 32 hex digits
        // so leading zero bytes survive; the wrong md5 is the literal "0".
        String md5 = rightMd5 ? String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk))) : "0";
        // The version name's middle digit is version % 100 / 10, so 440 gives "4.4.0" and 430
        // gives "4.3.0". Tip and real codes are the same, and the channel echoes the app's so the
        // reply matches.
        reply = "{\"message\":\"success\",\"data\":{\"tip_version_code\":" + version + ",\"real_version_code\":" + version
                + ",\"tip_version_name\":\"4." + version % 100 / 10 + ".0\",\"real_version_name\":\"4." + version % 100 / 10 + ".0\""
                + ",\"download_url\":\"" + server.url("/update.apk") + "\",\"whats_new\":\"news\",\"force_update\":" + (force ? 1 : 0)
                + ",\"md5\":\"" + md5 + "\",\"channel\":\"" + BaseApplication.getInst().getChannel() + "\"}}";
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each of up to 500 rounds advances the main looper 300 ms of virtual time and sleeps 20
        // ms of real time for background threads, about 10 s real in all, before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The main page starts, checks, and shows what the check found. */
    private ActivityController<HomeActivity> startMainPage(Intent intent) throws InterruptedException {
        // Wall-clock time, compared with mLastCheckTime, so an older check from before this start
        // does not satisfy the wait.
        long start = System.currentTimeMillis();
        ActivityController<HomeActivity> page = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        await(() -> UpdateHelper.mInstance.mLastCheckTime >= start);
        // The checking thread then hands the result to the main thread.
        Thread.sleep(100);
        // Two virtual seconds let the result posted from the checking thread show its dialog, if
        // any.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return page;
    }

    private static UpdateDialog shownDialog() {
        // A dialog counts only while showing; a dismissed UpdateDialog left as the latest dialog
        // yields null.
        return ShadowDialog.getLatestDialog() instanceof UpdateDialog && ShadowDialog.getLatestDialog().isShowing()
                ? (UpdateDialog) ShadowDialog.getLatestDialog() : null;
    }

    /** Installer screens started so far. */
    private int installs() {
        // Drains every intent started through the application. Each installer launch is counted
        // once, and every installer intent must use the app's FileProvider authority.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())
                    && "application/vnd.android.package-archive".equals(i.getType())) {
                assertEquals(app.getPackageName() + ".fileprovider", i.getData().getAuthority());
                installs++;
            }
        }
        return installs;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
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

    /** A text in a window on screen (a snackbar in the top window) or the last toast. */
    private static boolean noticeShown(String text) {
        // Scans all windows the window manager holds, since a snackbar may sit in a window other
        // than the page's.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (hasText(window, text)) {
                return true;
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        return toast != null && hasText(toast.getView(), text);
    }

    @Test
    public void mainPageStartChecksOnceAndOffersOnlyANewerVersion() throws Exception {
        // 430 is the installed version, so the first check offers nothing.
        serve(430, false, true);
        Mira.installPlugin(new File(getClass().getResource("/business_plugin.apk").toURI()));
        MainActivity splash = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Runs the splash's posted work so it hands over to the plugin's main page, which is then
        // started from that very intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(ServiceManager.getService(IPluginService.class).getMainPageIntent(app).getComponent(), main.getComponent());
        startMainPage(main);
        assertEquals(1, checks.get());
        assertNull(shownDialog());

        // A later main-page start checks again, now finds 4.4.0, and shows a non-forced dialog
        // with its later button.
        serve(440, false, true);
        startMainPage(null);
        assertEquals(2, checks.get());
        UpdateDialog dialog = shownDialog();
        assertTrue(hasText(dialog.getWindow().getDecorView(), "V4.4.0"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.laterButton).getVisibility());
    }

    @Test
    public void softHintBacksOffForDaysPerVersion() throws Exception {
        serve(440, false, true);
        startMainPage(null);
        shownDialog().findViewById(R.id.laterButton).performClick();
        // Lets the dismissal posted by the click finish before the dialog is checked as gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shownDialog());
        AppSettings settings = AppSettings.getInstance();
        assertEquals(1, (int) settings.hintVersionDelayDays.get());

        // Within a day of the hint: none; a day later: again, and then two days apart.
        startMainPage(null);
        assertNull(shownDialog());
        // Moves the last hint back 24 hours, which passes the 1-day delay, so the hint shows
        // again; after a second "later" the delay doubles to 2.
        settings.lastHintTime.set(settings.lastHintTime.get() - 24 * 3600 * 1000L);
        startMainPage(null);
        shownDialog().findViewById(R.id.laterButton).performClick();
        assertEquals(2, (int) settings.hintVersionDelayDays.get());
    }

    @Test
    public void confirmDownloadsAndInstallsOnlyAnApkWithTheServersMd5() throws Exception {
        // The reply carries the wrong md5, so the download is rejected: a failure notice, no
        // installer and no stored update/update.apk.
        serve(440, false, false);
        startMainPage(null);
        UpdateDialog dialog = shownDialog();
        dialog.findViewById(R.id.confirmButton).performClick();
        await(() -> noticeShown("升级包下载失败"));
        assertEquals(0, installs());
        assertFalse(new File(app.getFilesDir(), "update/update.apk").exists());

        // The reply is switched to the right md5 before the second confirm; the dialog's buttons
        // return once the failed attempt ends.
        serve(440, false, true);
        await(() -> dialog.actionLayout.getVisibility() == View.VISIBLE);
        dialog.findViewById(R.id.confirmButton).performClick();
        await(() -> installs() > 0 && dialog.actionLayout.getVisibility() == View.VISIBLE);
        // An extra second after the first install shows that it is not repeated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, installs());
    }

    @Test
    public void refusedForcedUpdateEndsTheMainPage() throws Exception {
        serve(440, true, true);
        HomeActivity page = startMainPage(null).get();
        UpdateDialog dialog = shownDialog();
        // A forced update hides the later button, leaving confirm or quit.
        assertEquals(View.GONE, dialog.findViewById(R.id.laterButton).getVisibility());
        dialog.findViewById(R.id.quitButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
        assertTrue(page.isFinishing());
    }

    @Test
    public void dialogOfADestroyedPageShowsOnTheNextPage() throws Exception {
        serve(440, true, true);
        ActivityController<HomeActivity> page = startMainPage(null);
        UpdateDialog first = shownDialog();
        // The page is destroyed while its dialog is up; the next HomeActivity shows a new dialog
        // without waiting for a check.
        page.pause().stop().destroy();
        // The next start's forced check shows the stored update at once.
        Robolectric.buildActivity(HomeActivity.class).setup();
        UpdateDialog next = shownDialog();
        assertTrue(next != null && next != first);
    }

    @Test
    public void updateActivityDownloadsThenInstallsOnce() throws Exception {
        serve(440, false, true);
        startMainPage(null);
        // The update service hands out the UpdateActivity intent, so the test goes through the
        // same entry as the app.
        Intent intent = AppServiceManager.get(IUpdateService.class).getUpdateActivityIntent(app);
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        await(() -> installs() > 0 && hasText(activity.getWindow().getDecorView(), "下载完成"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, installs());

        // With the apk ready, the screen installs it at once, once.
        Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, installs());
    }
}
