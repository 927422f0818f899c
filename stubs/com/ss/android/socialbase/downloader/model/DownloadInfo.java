/* Stand-in for the outside SDK class com.ss.android.socialbase.downloader.model.DownloadInfo (a snapshot of one download's state); only the members this project calls. */
package com.ss.android.socialbase.downloader.model;

public class DownloadInfo {
    private final int id;
    private final String name;
    private final String savePath;
    private final long totalBytes;
    private final long curBytes;
    private final long downloadTime;

    public DownloadInfo(int id, String name, String savePath, long totalBytes, long curBytes, long downloadTime) {
        this.id = id;
        this.name = name;
        this.savePath = savePath;
        this.totalBytes = totalBytes;
        this.curBytes = curBytes;
        this.downloadTime = downloadTime;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSavePath() {
        return savePath;
    }

    /** -1 while unknown. */
    public long getTotalBytes() {
        return totalBytes;
    }

    public long getCurBytes() {
        return curBytes;
    }

    /** Milliseconds spent downloading. */
    public long getDownloadTime() {
        return downloadTime;
    }
}
