/*
 * Queues downloads as rows of DownloadProvider and runs each one as a DownloadTask on a two-thread
 * pool. A task checks the network and storage, fetches the url with HttpURLConnection, and writes
 * progress and the final status back to its row. The tasks map holds one task per id, so start,
 * pause, resume and remove coordinate through it and through the task's stopped flag. Pause and
 * remove write the row themselves, and the thread then only stops. After each change,
 * notifyDownloads hands every undeleted row to DownloadNotifier, and reporters hear of finished
 * downloads through reportStatus.
 */
package com.alvabex.android.foundation.download.download;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alvabex.android.foundation.download.download.container.DownloadStatusRules;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.alvabex.android.foundation.download.download.container.DownloadStatusRules.*;

/**
 * In-app download manager shaped like the platform DownloadManager: requests are queued as rows
 * of DownloadProvider and fetched by two worker threads, resuming with a Range request where the
 * file allows. Rows keep the internal status (DownloadStatusRules); translateStatus gives the
 * public one. Every change is passed to DownloadNotifier; downloads that wait for a network start
 * again when connectivity changes, and unfinished ones when the instance is created.
 */
public class DownloadService {

    /**
     * Values of DownloadRequest.setAllowedNetworkTypes, as in the platform: bit 1 mobile, bit 2
     * Wi-Fi (and any other unmetered type, such as Ethernet).
     */
    private static final int NETWORK_MOBILE = 1;
    private static final int NETWORK_WIFI = 2;

    /**
     * Minimum time between progress writes, notifier updates and speed samples in the copy loop;
     * chunks that arrive sooner only add to the byte count.
     */
    private static final long PROGRESS_INTERVAL_MS = 1000;

    /**
     * Static, so reporters added before getInstance still hear events; copy-on-write, so
     * reportStatus can iterate on a worker thread while another thread adds one.
     */
    private static final List<DownloadStatusListener> sEventReporters = new CopyOnWriteArrayList<>();

    private static DownloadService sInstance;

    private final Context appContext;
    private final DownloadProvider provider;
    /**
     * At most two downloads transfer at once; further tasks, and the restart scans, wait in the
     * executor's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Holds a task from start until its run ends, when the task removes itself; start's
     * putIfAbsent keeps one task per id.
     */
    private final Map<Long, DownloadTask> tasks = new ConcurrentHashMap<>();

    private DownloadService(Context appContext) {
        this.appContext = appContext;
        this.provider = DownloadProvider.getInstance(appContext);
        // Each connectivity change rescans the rows; checkNetwork inside each restarted task
        // decides whether it can run now, and a task that still cannot stores its waiting status
        // again.
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                restart(new int[]{STATUS_WAITING_TO_RETRY, STATUS_WAITING_FOR_NETWORK, STATUS_QUEUED_FOR_WIFI});
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs once per process through the singleton, so rows left pending, running or waiting by
        // an earlier process are taken up again; rows paused by the app stay paused until resume.
        restart(new int[]{STATUS_PENDING, STATUS_RUNNING, STATUS_WAITING_TO_RETRY,
                STATUS_WAITING_FOR_NETWORK, STATUS_QUEUED_FOR_WIFI});
    }

    /**
     * Synchronized so that concurrent first calls create one instance and register one receiver;
     * the application context keeps the singleton from holding an activity.
     */
    public static synchronized DownloadService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadService(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Registers the app's settings; see Initializer.
     */
    public static void addListener(DownloadListener listener) {
        // Replaces rather than adds: Initializer keeps a single listener, so the last call wins.
        Initializer.init(listener);
    }

    /**
     * A reporter added twice is called twice for each event.
     */
    public static void addEventReporter(DownloadStatusListener reporter) {
        sEventReporters.add(reporter);
    }

    /**
     * Internal status to the public one: 1 pending, 2 running, 4 paused or waiting, 8 finished,
     * 16 failed.
     */
    public static int translateStatus(int status) {
        // Example: 195 (waiting for network) reads 4. 198 (insufficient space), 199, 495 and HTTP
        // codes such as 404, stored by download, fall to the default and read 16.
        switch (status) {
            case STATUS_PENDING:
                return 1;
            case STATUS_RUNNING:
                return 2;
            case STATUS_PAUSED_BY_APP:
            case STATUS_WAITING_TO_RETRY:
            case STATUS_WAITING_FOR_NETWORK:
            case STATUS_QUEUED_FOR_WIFI:
                return 4;
            case STATUS_SUCCESS:
                return 8;
            default:
                return 16;
        }
    }

    /**
     * Returns the id of the new download, or -1 when the app's settings refuse downloads or the
     * row cannot be stored.
     */
    public long enqueue(DownloadRequest request) {
        DownloadListener listener = Initializer.getListener();
        // With no listener registered, downloads are allowed.
        if (listener != null && (!listener.isInsideDownloadEnabled() || !listener.isEnabledFor(appContext))) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(DownloadProvider.COLUMN_URI, request.uri.toString());
        values.put(DownloadProvider.COLUMN_TITLE, request.title != null ? request.title.toString() : null);
        values.put(DownloadProvider.COLUMN_MIME_TYPE, request.mimeType);
        // Stored as JSON text of [[name, value], ...] pairs, which download parses back into
        // request properties.
        values.put(DownloadProvider.COLUMN_HEADERS, request.headers.toString());
        values.put(DownloadProvider.COLUMN_STATUS, STATUS_PENDING);
        values.put(DownloadProvider.COLUMN_VISIBILITY, request.visibility);
        values.put(DownloadProvider.COLUMN_ALLOWED_NETWORK_TYPES, request.allowedNetworkTypes);
        values.put(DownloadProvider.COLUMN_ALLOW_ROAMING, request.allowRoaming ? 1 : 0);
        long id;
        // Held while choosing the file name and inserting the row, so two concurrent enqueues
        // cannot pick the same free name. resolveDestination treats a path as taken only once its
        // row exists.
        synchronized (this) {
            values.put(DownloadProvider.COLUMN_DATA, resolveDestination(request).getAbsolutePath());
            id = provider.insert(values);
        }
        if (id < 0) {
            return -1;
        }
        // The task only runs later on the pool, so the notifier first sees the row as pending.
        start(id);
        notifyDownloads();
        return id;
    }

    /**
     * The newest download of this url that has not been removed, or null.
     */
    public DownloadInfo queryDownloadInfo(String url) {
        // queryOne sorts by id descending, so the newest matching row is returned.
        return queryOne(DownloadProvider.COLUMN_URI + "=? AND " + DownloadProvider.COLUMN_DELETED + "=0",
                new String[]{url});
    }

    DownloadInfo getDownloadInfo(long id) {
        // Unlike queryAll and queryDownloadInfo, this also returns rows flagged deleted.
        return queryOne(DownloadProvider.COLUMN_ID + "=" + id, null);
    }

    void pause(long id) {
        DownloadInfo info = getDownloadInfo(id);
        // Downloads that have already succeeded or failed (2xx, 4xx or 5xx) cannot be paused.
        if (info == null || DownloadStatusRules.INSTANCE.isStatusCompleted(info.instance)) {
            return;
        }
        // Same lock as setTaskStatus: a task cannot write its own status between stopped being set
        // and the paused status being written, so the paused status stays.
        synchronized (this) {
            DownloadTask task = tasks.get(id);
            if (task != null) {
                task.stopped = true;
            }
            setStatus(id, STATUS_PAUSED_BY_APP);
        }
        notifyDownloads();
    }

    /**
     * Starts a paused, waiting or failed download again.
     */
    void resume(long id) {
        DownloadInfo info = getDownloadInfo(id);
        // Failed rows may be resumed; only a successful download is refused.
        if (info == null || info.instance == STATUS_SUCCESS) {
            return;
        }
        // If the previous task is stopped but still finishing, start below finds it in tasks and
        // does nothing; that task's finally block then starts the pending row.
        setStatus(id, STATUS_PENDING);
        start(id);
        notifyDownloads();
    }

    /**
     * Stops the download, deletes its file and its row. Its listeners hear of it through
     * DownloadNotifier.onBindFailed, and its notifications go with the next notifyDownloads.
     */
    void remove(long id) {
        DownloadInfo info = getDownloadInfo(id);
        if (info == null) {
            return;
        }
        DownloadTask task = tasks.get(id);
        if (task != null) {
            task.stopped = true;
        }
        if (!TextUtils.isEmpty(info.filePath)) {
            new File(info.filePath).delete();
        }
        provider.delete(rowUri(id), null, null);
        // Marks the in-memory copy, which is the only record left once the row is gone, so the
        // notifier can tell the download was removed.
        info.deleted = true;
        DownloadNotifier.getInstance(appContext).onBindFailed(info);
        notifyDownloads();
    }

    /**
     * download calls this with 1 when a file completes; the other values are listed on
     * DownloadStatusListener.
     */
    void reportStatus(long id, int status) {
        for (DownloadStatusListener reporter : sEventReporters) {
            reporter.onDownloadStatusChanged(id, status);
        }
    }

    private void start(long id) {
        DownloadTask task = new DownloadTask(id);
        // A second start for an id whose task is queued or running does nothing; the new task
        // object is dropped.
        if (tasks.putIfAbsent(id, task) != null) {
            return;
        }
        executor.execute(task);
    }

    private void restart(final int[] statuses) {
        // Runs the database scan on the pool rather than on the caller's thread, which is the
        // broadcast receiver's or the constructor's.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (DownloadInfo info : queryAll()) {
                    for (int status : statuses) {
                        if (info.instance == status) {
                            start(info.id);
                            // One start per row is enough once a status matches.
                            break;
                        }
                    }
                }
            }
        });
    }

    private void notifyDownloads() {
        // The notifier gets every undeleted row each time, not just the one that changed.
        DownloadNotifier.getInstance(appContext).notifyDownloads(queryAll());
    }

    private List<DownloadInfo> queryAll() {
        List<DownloadInfo> result = new ArrayList<>();
        Cursor cursor = provider.query(DownloadStatusRules.INSTANCE.contentUri, null,
                DownloadProvider.COLUMN_DELETED + "=0", null, null);
        try {
            while (cursor.moveToNext()) {
                result.add(DownloadInfo.fromCursor(cursor));
            }
        } finally {
            // Closed in finally so the cursor is released even if a row fails to convert.
            cursor.close();
        }
        return result;
    }

    private DownloadInfo queryOne(String selection, String[] args) {
        Cursor cursor = provider.query(DownloadStatusRules.INSTANCE.contentUri, null, selection, args,
                DownloadProvider.COLUMN_ID + " DESC");
        try {
            return cursor.moveToFirst() ? DownloadInfo.fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private static Uri rowUri(long id) {
        return ContentUris.withAppendedId(DownloadStatusRules.INSTANCE.contentUri, id);
    }

    /**
     * Writes the status unconditionally, without checking the task's stopped flag; setTaskStatus
     * is the guarded form used inside a running task.
     */
    private void setStatus(long id, int status) {
        ContentValues values = new ContentValues();
        values.put(DownloadProvider.COLUMN_STATUS, status);
        provider.update(rowUri(id), values, null, null);
    }

    /**
     * A public directory lies under the app's sd card path when it gives one. A name already taken
     * gets "-1", "-2", ... before its extension. Without a destination the file goes to the app's
     * files directory under "download".
     */
    private File resolveDestination(DownloadRequest request) {
        File dir;
        String name;
        if (request.destinationDirType != null) {
            DownloadListener listener = Initializer.getListener();
            String sdCard = listener != null ? listener.getSdCardPath() : null;
            dir = !TextUtils.isEmpty(sdCard) ? new File(sdCard, request.destinationDirType)
                    : Environment.getExternalStoragePublicDirectory(request.destinationDirType);
            // The sub-path may hold folders of its own; download creates the parent directories
            // before writing.
            name = request.destinationSubPath;
        } else {
            dir = new File(appContext.getFilesDir(), "download");
            name = request.uri.getLastPathSegment();
            if (TextUtils.isEmpty(name)) {
                name = "download";
            }
        }
        File file = new File(dir, name);
        // A dot at index 0 does not count, so ".nomedia" stays whole and becomes ".nomedia-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // Checks disk and undeleted rows, since a queued download's file may not exist yet.
        // Example: with "app.apk" taken, the name tried next is "app-1.apk", then "app-2.apk".
        for (int i = 1; file.exists() || isPathTaken(file); i++) {
            file = new File(dir, base + "-" + i + extension);
        }
        return file;
    }

    private boolean isPathTaken(File file) {
        return queryOne(DownloadProvider.COLUMN_DATA + "=? AND " + DownloadProvider.COLUMN_DELETED + "=0",
                new String[]{file.getAbsolutePath()}) != null;
    }

    /**
     * 0 when the download may run on the current network, else the waiting status to store.
     */
    private int checkNetwork(DownloadInfo info) {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
        DownloadListener listener = Initializer.getListener();
        // The listener's verdict overrides the connection state, but a missing active network
        // still means waiting.
        boolean available = listener != null ? listener.isNetworkAvailable(appContext)
                : network != null && network.isConnected();
        if (!available || network == null) {
            return STATUS_WAITING_FOR_NETWORK;
        }
        // Every type except mobile counts as the Wi-Fi bit.
        int type = network.getType() == ConnectivityManager.TYPE_MOBILE ? NETWORK_MOBILE : NETWORK_WIFI;
        // Example: allowed types 2 on mobile gives 2 & 1 = 0, and because only Wi-Fi is allowed
        // the status is queued for Wi-Fi. Allowed types 1 on Wi-Fi gives 1 & 2 = 0, so the status
        // is waiting for network. The default -1 has every bit set and always passes.
        if ((info.allowedNetworkTypes & type) == 0) {
            return info.allowedNetworkTypes == NETWORK_WIFI ? STATUS_QUEUED_FOR_WIFI : STATUS_WAITING_FOR_NETWORK;
        }
        if (!info.allowRoaming && network.isRoaming()) {
            return STATUS_WAITING_FOR_NETWORK;
        }
        return 0;
    }

    /**
     * Files outside external storage are always writable here; on it, the app's listener (or the
     * mount state) decides.
     */
    private boolean isStorageWritable(File file) {
        String path = file.getAbsolutePath();
        DownloadListener listener = Initializer.getListener();
        String sdCard = listener != null ? listener.getSdCardPath() : null;
        File external = Environment.getExternalStorageDirectory();
        // A plain prefix test on the absolute path, against the system's external directory and
        // the listener's sd card path.
        boolean onExternal = (external != null && path.startsWith(external.getAbsolutePath()))
                || (!TextUtils.isEmpty(sdCard) && path.startsWith(sdCard));
        if (!onExternal) {
            return true;
        }
        return listener != null ? listener.isExternalStorageWritable()
                : Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private class DownloadTask implements Runnable {
        final long id;
        /**
         * Set by pause and remove, which write the row themselves; the thread then only stops.
         */
        volatile boolean stopped;

        DownloadTask(long id) {
            this.id = id;
        }

        @Override
        public void run() {
            try {
                download();
            } catch (Throwable e) {
                if (!stopped) {
                    setStatus(id, STATUS_HTTP_DATA_ERROR);
                }
            } finally {
                // Removed before the restart check below, so start can register a new task for
                // this id.
                tasks.remove(id);
                // A resume that came while this stopped task was still finishing found it in
                // tasks and left the row pending; it starts here.
                if (stopped) {
                    DownloadInfo info = getDownloadInfo(id);
                    if (info != null && info.instance == STATUS_PENDING) {
                        start(id);
                    }
                }
                // Clears the speed shown for this download once its thread ends.
                DownloadNotifier.getInstance(appContext).updateProgress(id, 0);
                notifyDownloads();
            }
        }

        private void download() throws IOException {
            DownloadInfo info = getDownloadInfo(id);
            // Rows paused, removed or finished while the task waited in the queue are skipped.
            if (info == null || info.deleted || info.instance == STATUS_PAUSED_BY_APP
                    || DownloadStatusRules.INSTANCE.isStatusCompleted(info.instance)) {
                return;
            }
            int waiting = checkNetwork(info);
            if (waiting != 0) {
                // The waiting status is stored here; the connectivity receiver starts the task
                // again later.
                setTaskStatus(waiting);
                return;
            }
            File file = new File(info.filePath);
            if (!isStorageWritable(file)) {
                setTaskStatus(STATUS_DEVICE_NOT_FOUND_ERROR);
                return;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                setTaskStatus(STATUS_FILE_ERROR);
                return;
            }
            setTaskStatus(STATUS_RUNNING);
            notifyDownloads();

            // Resumes only if the file length matches the stored byte count. Example: stored 5000
            // and a 5000-byte file send "bytes=5000-"; a 4800-byte file starts again from 0.
            long current = file.exists() && file.length() == info.currentBytes ? info.currentBytes : 0;
            HttpURLConnection connection = (HttpURLConnection) new URL(info.uri).openConnection();
            InputStream input = null;
            OutputStream output = null;
            try {
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                if (!TextUtils.isEmpty(info.headers)) {
                    JSONArray headers = new JSONArray(info.headers);
                    for (int i = 0; i < headers.length(); i++) {
                        JSONArray header = headers.getJSONArray(i);
                        connection.addRequestProperty(header.getString(0), header.getString(1));
                    }
                }
                if (current > 0) {
                    connection.setRequestProperty("Range", "bytes=" + current + "-");
                }
                int code = connection.getResponseCode();
                long length = connection.getContentLength();
                long total;
                boolean append;
                // Example: resuming at 5000 with a Content-Length of 15000 gives a total of 20000.
                // An unknown length of -1 leaves the total at -1.
                if (code == HttpURLConnection.HTTP_PARTIAL && current > 0) {
                    append = true;
                    total = length >= 0 ? current + length : -1;
                } else if (code == HttpURLConnection.HTTP_OK) {
                    append = false;
                    current = 0;
                    total = length;
                } else {
                    // 4xx and 5xx codes are stored as the status itself; any other code, including
                    // a 206 to a request with no range, is stored as 495.
                    setTaskStatus(code >= 400 && code < 600 ? code : STATUS_HTTP_DATA_ERROR);
                    return;
                }
                // Checked only when the total is known, and only against the bytes still to come.
                if (total > 0 && parent != null && parent.getUsableSpace() < total - current) {
                    setTaskStatus(STATUS_INSUFFICIENT_SPACE_ERROR);
                    return;
                }
                // Stores the total before copying, so the notifier can show the size from the
                // first update.
                saveProgress(total, current);

                input = connection.getInputStream();
                output = new FileOutputStream(file, append);
                byte[] buffer = new byte[8192];
                int len;
                long lastTime = SystemClock.elapsedRealtime();
                long lastBytes = current;
                while ((len = input.read(buffer)) != -1) {
                    // Checked after each read; a chunk read after stopping is not written, so the
                    // saved count matches the file.
                    if (stopped) {
                        break;
                    }
                    output.write(buffer, 0, len);
                    current += len;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastTime >= PROGRESS_INTERVAL_MS) {
                        saveProgress(total, current);
                        // Bytes per second over the interval. Example: 300000 bytes in 1500 ms
                        // gives 200000.
                        long speed = (current - lastBytes) * 1000 / (now - lastTime);
                        DownloadNotifier.getInstance(appContext).updateProgress(id, speed);
                        notifyDownloads();
                        lastTime = now;
                        lastBytes = current;
                    }
                }
                output.flush();
                if (stopped) {
                    // Progress is kept so resume can send a Range from here; the status was
                    // already written by pause or remove.
                    saveProgress(total, current);
                    return;
                }
                DownloadListener listener = Initializer.getListener();
                // Runs only when the listener asks for it and the total is known; a short or long
                // file is then stored as failed, with its progress kept.
                if (listener != null && listener.isDownloadCheckEnabled() && total >= 0 && current != total) {
                    saveProgress(total, current);
                    setStatus(id, STATUS_HTTP_DATA_ERROR);
                    return;
                }
                ContentValues values = new ContentValues();
                // The total becomes the bytes actually written, which also fills it in when the
                // server gave no length.
                values.put(DownloadProvider.COLUMN_TOTAL_BYTES, current);
                values.put(DownloadProvider.COLUMN_CURRENT_BYTES, current);
                values.put(DownloadProvider.COLUMN_STATUS, STATUS_SUCCESS);
                values.put(DownloadProvider.COLUMN_PACKAGE_NAME, readPackageName(info, file));
                provider.update(rowUri(id), values, null, null);
                reportStatus(id, 1);
            } catch (IOException e) {
                if (!stopped) {
                    // A total of -1 keeps the stored total. The row waits for a network if the
                    // connection is gone now, and otherwise fails.
                    saveProgress(-1, current);
                    setStatus(id, checkNetwork(info) != 0 ? STATUS_WAITING_FOR_NETWORK : STATUS_HTTP_DATA_ERROR);
                }
            } catch (org.json.JSONException e) {
                // Stored headers that are not valid JSON fail the download.
                setTaskStatus(STATUS_HTTP_DATA_ERROR);
            } finally {
                // Closes the streams even when an earlier step threw; close ignores IO errors.
                close(input);
                close(output);
                connection.disconnect();
            }
        }

        /**
         * A total of -1 keeps the stored total.
         */
        private void saveProgress(long total, long current) {
            ContentValues values = new ContentValues();
            if (total != -1) {
                values.put(DownloadProvider.COLUMN_TOTAL_BYTES, total);
            }
            values.put(DownloadProvider.COLUMN_CURRENT_BYTES, current);
            provider.update(rowUri(id), values, null, null);
        }

        /**
         * Writes the status unless pause or remove has already taken the row.
         */
        private void setTaskStatus(int status) {
            synchronized (DownloadService.this) {
                if (!stopped) {
                    setStatus(id, status);
                }
            }
        }
    }

    /**
     * The package of a finished APK, or null for anything else.
     */
    private String readPackageName(DownloadInfo info, File file) {
        // An APK is recognised by its MIME type or by its ".apk" name; getPackageArchiveInfo gives
        // null for a file it cannot parse.
        if (!"application/vnd.android.package-archive".equals(info.mimeType) && !file.getName().endsWith(".apk")) {
            return null;
        }
        PackageInfo packageInfo = appContext.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        return packageInfo != null ? packageInfo.packageName : null;
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * One download to enqueue, with the setters of the platform's DownloadManager.Request.
     * Defaults: notification visible while running (0), any network, roaming allowed.
     */
    public static class DownloadRequest {
        final Uri uri;
        /**
         * Pairs are kept in the order added, and a repeated name is kept; download passes each
         * pair to addRequestProperty, which keeps every value.
         */
        final JSONArray headers = new JSONArray();
        String mimeType;
        CharSequence title;
        String destinationDirType;
        String destinationSubPath;
        int visibility = 0;
        /**
         * -1 has every bit set, so checkNetwork accepts mobile and Wi-Fi alike.
         */
        int allowedNetworkTypes = -1;
        boolean allowRoaming = true;

        public DownloadRequest(Uri uri) {
            this.uri = uri;
        }

        public DownloadRequest addRequestHeader(String header, String value) {
            JSONArray pair = new JSONArray();
            pair.put(header);
            pair.put(value);
            headers.put(pair);
            return this;
        }

        public DownloadRequest setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public DownloadRequest setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * The file is subPath inside the public directory of this type (e.g. Downloads).
         */
        public DownloadRequest setDestinationInExternalPublicDir(String dirType, String subPath) {
            // Without a destination set, resolveDestination puts the file in the app's files
            // directory.
            this.destinationDirType = dirType;
            this.destinationSubPath = subPath;
            return this;
        }

        /**
         * 0 visible while running, 1 also after completion, 2 hidden, 3 only after completion.
         */
        public DownloadRequest setNotificationVisibility(int visibility) {
            this.visibility = visibility;
            return this;
        }

        public DownloadRequest setAllowedOverRoaming(boolean allowed) {
            this.allowRoaming = allowed;
            return this;
        }

        /**
         * Bit 1 mobile, bit 2 Wi-Fi; -1 (the default) any.
         */
        public DownloadRequest setAllowedNetworkTypes(int flags) {
            this.allowedNetworkTypes = flags;
            return this;
        }
    }
}
