/*
 * Calls UpdateDependImpl.downloadUrlLink with a MockWebServer URL and checks where the download
 * ends up. On the inside path the download runs in the background, so the test polls
 * isBindAppDownloadSuccess, then reads the saved file and the posted notifications. With
 * allowInsideDownloadManager off, the shadow DownloadManager records the request, and a URL with
 * no file name plus an empty title makes the call start an ACTION_VIEW activity and return -1. The
 * rule starts and shuts down the server around each test, and NewProcess.reset runs after each
 * test.
 */
package com.alvabex.android.tv.business.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.foundation.download.download.DownloadService;
import com.alvabex.android.tv.NewProcess;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * A URL download as the update module asks for it (title, then: wifi only, toast, notification
 * visible, wifi forced): through the inside download service from a local server, or handed to the
 * system download manager when allow_inside_download_manager is 0, else opened with ACTION_VIEW.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateDependImplTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    private final Application app = RuntimeEnvironment.getApplication();

    private long download(String url, Context context) {
        // Passes the title, then the four flags in the order the class comment lists them (wifi
        // only off, toast on, notification visible on, wifi forced off), and null as the last
        // argument.
        return UpdateDependImpl.getInstance().downloadUrlLink(url, "Notes", context, false, true, true, false, null);
    }

    @After
    public void newProcess() {
        NewProcess.reset();
    }

    @Test
    public void insideServiceDownloadsTheFileWithANotification() throws Exception {
        // The device's storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.enqueue(new MockResponse().setBody("release notes"));
        String url = server.url("/files/notes.txt").toString();
        long id = download(url, app);
        // A non-negative id means the download was accepted and queued.
        assertTrue(id >= 0);
        // Waits up to 500 rounds of 10 ms, about five seconds, for the background download to
        // finish.
        for (int i = 0; i < 500 && !UpdateDependImpl.getInstance().isBindAppDownloadSuccess(app, url); i++) {
            Thread.sleep(10);
        }
        assertTrue(UpdateDependImpl.getInstance().isBindAppDownloadSuccess(app, url));
        // queryDownloadInfo maps the URL back to the path where the file was saved.
        File file = new File(DownloadService.getInstance(app).queryDownloadInfo(url).filePath);
        // Under the storage root the app's download listener gives.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Download/notes.txt"), file);
        assertEquals("release notes", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // At least one notification must be posted, since notification visibility was requested.
        assertFalse(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
    }

    @Test
    public void systemManagerTakesTheDownloadWhenTheInsideOneIsOff() {
        // Set back to true in finally, so a failed assertion does not leave the inside manager off
        // for later tests in the JVM.
        AppSettings.getInstance().allowInsideDownloadManager.set(false);
        try {
            handedToTheSystem();
        } finally {
            AppSettings.getInstance().allowInsideDownloadManager.set(true);
        }
    }

    private void handedToTheSystem() {
        // No response is enqueued, because the shadow manager only records the request and never
        // fetches it.
        String url = server.url("/files/notes.txt").toString();
        long id = download(url, app);
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
        assertEquals(Uri.parse(url), request.getUri());
        assertEquals("Notes", request.getTitle().toString());
        // The file name notes.txt matches the URL's last segment, and it is placed under the
        // public downloads directory.
        assertTrue(request.getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/notes.txt"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());

        // No file name to save under: the URL goes to a viewer app.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The root URL gives no file name and the title is empty, so -1 comes back instead of a
        // download id.
        assertEquals(-1, UpdateDependImpl.getInstance().downloadUrlLink(server.url("/").toString(), "", activity,
                false, false, false, false, null));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url("/").toString(), view.getDataString());
        // The count is still 1, so the viewer case added no request to the system manager.
        assertEquals(1, manager.getRequestCount());
    }
}
