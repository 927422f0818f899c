/*
 * start queues download on the cached pool, which tells onStart, checks the network, fetches the
 * url and streams it into the .tmp file with throttled progress. It then checks the length,
 * renames the file and reports success; any error instead deletes the .tmp file and asks the
 * listeners whether to run again. The listeners map, keyed by Task, is the state shared between
 * addListener and the download threads, so listeners added before start get every callback.
 */
package com.alvabex.downloader;

import android.content.Context;
import android.os.SystemClock;

import com.alvabex.downloader.pojo.Task;
import com.bytedance.common.utility.NetworkUtils;
import com.alvabex.jupiter.thread.XGThreadPoolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads tasks on the shared cached pool. The file is written to "<savePath>.tmp" and renamed
 * to savePath once complete, so savePath only ever holds a whole file. Listeners are dropped once
 * their task has succeeded or finally failed.
 */
public class DownloadManager {

    private static final int PROGRESS_INTERVAL_MS = 500;

    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    private static volatile DownloadManager sInstance;

    /**
     * CopyOnWriteArrayList lets addListener add to a list while a download thread iterates it.
     */
    private final Map<Task, List<DownloadListener>> listeners = new ConcurrentHashMap<>();
    private Context appContext;

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        if (sInstance == null) {
            synchronized (DownloadManager.class) {
                if (sInstance == null) {
                    sInstance = new DownloadManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Only the first context is kept. With it, a task fails at once while there is no network.
     */
    public synchronized void init(Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
        }
    }

    public synchronized void addListener(Task task, DownloadListener listener) {
        List<DownloadListener> list = listeners.get(task);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            listeners.put(task, list);
        }
        list.add(listener);
    }

    public void start(final Task task) {
        XGThreadPoolManager.executeCachedTask(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        });
    }

    private void download(Task task) {
        // The list is read once here, and the start, success and failure callbacks all go to it.
        List<DownloadListener> list = listeners.get(task);
        if (list != null) {
            for (DownloadListener listener : list) {
                listener.onStart(task);
            }
        }
        long startTime = SystemClock.elapsedRealtime();
        File target = new File(task.getSavePath());
        File tmp = new File(task.getSavePath() + ".tmp");
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;
        int errorCode = -1;
        String message;
        long loaded = 0;
        try {
            // Before init there is no context, so the network check is skipped.
            if (appContext != null && !NetworkUtils.isNetworkAvailable(appContext)) {
                throw new java.io.IOException("network unavailable");
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            connection = (HttpURLConnection) new URL(task.getUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status but 200, including 206, fails with errorCode set to that status; every
            // other failure leaves it at -1.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                errorCode = code;
                throw new java.io.IOException("http status " + code);
            }
            // getContentLength gives -1 when the server sends no length.
            long total = connection.getContentLength();
            input = connection.getInputStream();
            output = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            int len;
            long lastNotify = SystemClock.elapsedRealtime();
            long lastLoaded = 0;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
                loaded += len;
                long now = SystemClock.elapsedRealtime();
                // Progress is sent at most every 500 ms; speed covers only the bytes since the
                // last notice, e.g. 300000 bytes in 600 ms gives 500000 bytes per second.
                if (now - lastNotify >= PROGRESS_INTERVAL_MS) {
                    float speed = (loaded - lastLoaded) * 1000f / (now - lastNotify);
                    notifyProgress(task, total, loaded, speed);
                    lastNotify = now;
                    lastLoaded = loaded;
                }
            }
            // Closing before the rename flushes the file; setting null keeps finally from closing
            // it again.
            output.close();
            output = null;
            // With an unknown length (-1) any byte count is taken as complete.
            if (total >= 0 && loaded != total) {
                throw new java.io.IOException("incomplete: " + loaded + " of " + total);
            }
            // The old file is deleted first, because renameTo may fail when the target exists.
            if (target.exists()) {
                target.delete();
            }
            if (!tmp.renameTo(target)) {
                throw new java.io.IOException("rename to " + target + " failed");
            }
            // One last notice with speed 0; with a known length its percentage is 100.
            notifyProgress(task, total, loaded, 0f);
            Map<String, String> reportInfo = new HashMap<>();
            reportInfo.put("url", task.getUrl());
            reportInfo.put("size", String.valueOf(loaded));
            reportInfo.put("duration", String.valueOf(SystemClock.elapsedRealtime() - startTime));
            // The task is removed before onSuccess, so a listener that adds itself again starts a
            // new list.
            listeners.remove(task);
            if (list != null) {
                for (DownloadListener listener : list) {
                    listener.onSuccess(task, reportInfo);
                }
            }
            return;
        } catch (Throwable e) {
            // String.valueOf turns a null message into the text "null".
            message = String.valueOf(e.getMessage());
        } finally {
            close(input);
            close(output);
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The partial .tmp file is dropped; a retry writes it again from the start.
        tmp.delete();
        Map<String, String> reportInfo = new HashMap<>();
        reportInfo.put("url", task.getUrl());
        reportInfo.put("message", message);
        boolean retry = false;
        if (list != null) {
            for (DownloadListener listener : list) {
                // |= calls every listener, and a single true is enough to run again.
                retry |= listener.onFailed(task, errorCode, reportInfo);
            }
        }
        if (retry) {
            // A retry is a new run on the pool with the same listeners, repeated as long as some
            // listener returns true.
            start(task);
        } else {
            listeners.remove(task);
        }
    }

    private void notifyProgress(Task task, long total, long loaded, float speed) {
        List<DownloadListener> list = listeners.get(task);
        if (list == null) {
            return;
        }
        // The long product keeps large files from overflowing, e.g. 512 of 2048 bytes gives 25; a
        // total of 0 or -1 gives 0 rather than a division by zero.
        int percentage = total > 0 ? (int) (loaded * 100 / total) : 0;
        for (DownloadListener listener : list) {
            listener.onProgress(task, total, loaded, percentage, speed);
        }
    }

    /**
     * Errors while closing are ignored, so cleanup never replaces the download's outcome.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignore) {
            }
        }
    }
}
