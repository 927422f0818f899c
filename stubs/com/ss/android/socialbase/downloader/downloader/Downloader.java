/* Stand-in for the outside SDK class com.ss.android.socialbase.downloader.downloader.Downloader (downloads files over HTTP with java.net, with retries, backup urls, pause and resume); only the members this project calls. */
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.ss.android.socialbase.downloader.constants.EnqueueType;
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This stub fetches each file whole, with one HttpURLConnection per attempt. It tries the main url
 * and then each backup url, for retryCount + 1 rounds, and stops at the first success. Jobs live
 * only in the in-memory map, so they are lost when the process ends. The library's downloader
 * keeps its records and can continue a partial file, whereas here a pause drops the bytes already
 * fetched.
 */
public class Downloader {
    private static final String TAG = "Downloader";
    private static final int WAITING = 0, RUNNING = 1, PAUSED = 2, DONE = 3;
    /** Error codes passed to onFailed. */
    private static final int ERR_NO_URL = 1000, ERR_NOT_WIFI = 1001, ERR_HTTP = 1002, ERR_IO = 1003;

    private static volatile Downloader instance;

    private final Context context;
    private final Map<Integer, Job> jobs = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final ExecutorService concurrent = Executors.newCachedThreadPool(daemon("download"));
    private final ExecutorService serial = Executors.newSingleThreadExecutor(daemon("download-queue"));

    private Downloader(Context context) {
        this.context = context;
    }

    public static Downloader getInstance(Context context) {
        if (instance == null) {
            synchronized (Downloader.class) {
                if (instance == null) {
                    Context app = context != null ? context.getApplicationContext() : null;
                    instance = new Downloader(app != null ? app : context);
                }
            }
        }
        return instance;
    }

    public static DownloadTask with(Context context) {
        return new DownloadTask(getInstance(context));
    }

    /** Downloads waiting or running whose mime type matches. */
    public List<DownloadInfo> getDownloadingDownloadInfosWithMimeType(String mimeType) {
        List<DownloadInfo> out = new ArrayList<>();
        for (Job job : jobs.values()) {
            if ((job.state == WAITING || job.state == RUNNING) && TextUtils.equals(mimeType, job.task.mimeType)) {
                out.add(job.snapshot());
            }
        }
        return out;
    }

    /** Stops a waiting or running download; its partial file is dropped. */
    public void pause(int id) {
        Job job = jobs.get(id);
        if (job != null && (job.state == WAITING || job.state == RUNNING)) {
            job.state = PAUSED;
        }
    }

    /** Starts a paused download again from the beginning. */
    public void resume(int id) {
        Job job = jobs.get(id);
        if (job != null && job.state == PAUSED) {
            job.state = WAITING;
            submit(job);
        }
    }

    int start(DownloadTask task) {
        for (Job job : jobs.values()) {
            if ((job.state == WAITING || job.state == RUNNING) && job.sameTarget(task)) {
                return job.id;
            }
        }
        Job job = new Job(nextId.getAndIncrement(), task);
        jobs.put(job.id, job);
        submit(job);
        return job.id;
    }

    private void submit(final Job job) {
        final int run = ++job.run;
        ExecutorService ex = job.task.enqueueType == EnqueueType.ENQUEUE_TAIL ? serial : concurrent;
        ex.execute(new Runnable() {
            @Override
            public void run() {
                runJob(job, run);
            }
        });
    }

    /** run tells this submission apart from a later one made by resume. */
    private void runJob(Job job, int run) {
        if (job.state != WAITING || job.run != run) {
            return;
        }
        DownloadTask t = job.task;
        AbsDownloadListener l = t.listener;
        try {
            if (t.interceptor != null && t.interceptor.a()) {
                job.state = DONE;
                return;
            }
        } catch (Throwable e) {
            Log.w(TAG, "interceptor failed", e);
        }
        job.state = RUNNING;
        job.startTime = System.currentTimeMillis();
        if (l != null) {
            l.onStart(job.snapshot());
        }
        BaseException error;
        if (TextUtils.isEmpty(t.url) || TextUtils.isEmpty(t.savePath) || TextUtils.isEmpty(t.name)) {
            error = new BaseException(ERR_NO_URL, "url, savePath and name are required");
        } else if (t.onlyWifi && !onUnmeteredNetwork()) {
            error = new BaseException(ERR_NOT_WIFI, "download allowed on wifi only");
        } else {
            List<String> urls = new ArrayList<>();
            urls.add(t.url);
            urls.addAll(t.backUpUrls);
            error = null;
            outer:
            for (int round = 0; round <= t.retryCount; round++) {
                for (String u : urls) {
                    if (!job.alive(run)) {
                        return;
                    }
                    try {
                        fetch(job, u, run);
                        error = null;
                        break outer;
                    } catch (BaseException e) {
                        error = e;
                    }
                }
            }
            if (!job.alive(run)) {
                return;
            }
        }
        job.elapsed = System.currentTimeMillis() - job.startTime;
        job.state = DONE;
        if (l == null) {
            return;
        }
        if (error == null) {
            l.onSuccessed(job.snapshot());
        } else {
            Log.w(TAG, "download failed: " + t.url, error);
            l.onFailed(job.snapshot(), error);
        }
    }

    private void fetch(Job job, String address, int run) throws BaseException {
        DownloadTask t = job.task;
        File dir = new File(t.savePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The part file carries the run number, so a run started by resume writes a fresh file and
        // never reuses bytes from an earlier run, which are deleted when that run stops.
        File part = new File(dir, t.name + "." + run + ".part");
        File target = new File(dir, t.name);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new BaseException(ERR_HTTP, "HTTP " + code + " for " + address);
            }
            job.total = conn.getContentLengthLong();
            job.cur = 0;
            long lastReport = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (!job.alive(run)) {
                        break;
                    }
                    out.write(buf, 0, n);
                    job.cur += n;
                    long now = System.currentTimeMillis();
                    if (t.listener != null && now - lastReport >= 200) {
                        lastReport = now;
                        job.elapsed = now - job.startTime;
                        t.listener.onProgress(job.snapshot());
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!job.alive(run)) {
                part.delete();
                return;
            }
            if (job.total < 0) {
                job.total = job.cur;
            }
            if (target.exists() && !target.delete()) {
                throw new BaseException(ERR_IO, "cannot replace " + target);
            }
            if (!part.renameTo(target)) {
                throw new BaseException(ERR_IO, "cannot move download to " + target);
            }
            if (t.listener != null) {
                job.elapsed = System.currentTimeMillis() - job.startTime;
                t.listener.onProgress(job.snapshot());
            }
        } catch (IOException e) {
            part.delete();
            BaseException be = new BaseException(ERR_IO, e.toString());
            be.initCause(e);
            throw be;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private boolean onUnmeteredNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return true;
            }
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected() && !cm.isActiveNetworkMetered();
        } catch (Throwable e) {
            return true;
        }
    }

    private static ThreadFactory daemon(final String name) {
        final AtomicInteger n = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread th = new Thread(r, name + "-" + n.incrementAndGet());
                th.setDaemon(true);
                return th;
            }
        };
    }

    private static final class Job {
        final int id;
        final DownloadTask task;
        volatile int state = WAITING;
        volatile long total = -1;
        volatile long cur;
        volatile long startTime;
        volatile long elapsed;
        volatile int run;

        Job(int id, DownloadTask task) {
            this.id = id;
            this.task = task;
        }

        boolean alive(int run) {
            return state == RUNNING && this.run == run;
        }

        boolean sameTarget(DownloadTask other) {
            return TextUtils.equals(task.url, other.url) && TextUtils.equals(task.savePath, other.savePath)
                    && TextUtils.equals(task.name, other.name);
        }

        DownloadInfo snapshot() {
            return new DownloadInfo(id, task.name, task.savePath, total, cur, elapsed);
        }
    }
}
