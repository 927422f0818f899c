/* Stand-in for the outside SDK class com.ss.android.socialbase.downloader.downloader.DownloadTask (describes one download, then starts it); only the members this project calls. */
package com.ss.android.socialbase.downloader.downloader;

import com.ss.android.socialbase.downloader.constants.EnqueueType;
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.depend.h;

import java.util.ArrayList;
import java.util.List;

/**
 * Each setter only stores its value, and download() hands the task to this stub's Downloader,
 * which keeps its downloads in memory only. The library's downloader keeps download records across
 * app restarts.
 */
public class DownloadTask {
    private final Downloader downloader;
    String url;
    String name;
    boolean onlyWifi;
    String savePath;
    int retryCount;
    String mimeType;
    final List<String> backUpUrls = new ArrayList<>();
    AbsDownloadListener listener;
    h interceptor;
    EnqueueType enqueueType = EnqueueType.ENQUEUE_NONE;

    DownloadTask(Downloader downloader) {
        this.downloader = downloader;
    }

    public DownloadTask url(String url) {
        this.url = url;
        return this;
    }

    public DownloadTask name(String name) {
        this.name = name;
        return this;
    }

    public DownloadTask onlyWifi(boolean onlyWifi) {
        this.onlyWifi = onlyWifi;
        return this;
    }

    public DownloadTask savePath(String savePath) {
        this.savePath = savePath;
        return this;
    }

    public DownloadTask retryCount(int retryCount) {
        this.retryCount = Math.max(0, retryCount);
        return this;
    }

    public DownloadTask mimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public DownloadTask backUpUrls(List<String> urls) {
        backUpUrls.clear();
        if (urls != null) {
            for (String u : urls) {
                if (u != null && !u.isEmpty()) {
                    backUpUrls.add(u);
                }
            }
        }
        return this;
    }

    public DownloadTask subThreadListener(AbsDownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public DownloadTask interceptor(h interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    public DownloadTask enqueueType(EnqueueType type) {
        this.enqueueType = type == null ? EnqueueType.ENQUEUE_NONE : type;
        return this;
    }

    /** Starts (or queues) the download and returns its id. */
    public int download() {
        return downloader.start(this);
    }
}
