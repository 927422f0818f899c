package com.alvabex.android.foundation.download.download;

/**
 * Progress of one download as handed to its Dispatchers. status is the public value of
 * DownloadService.translateStatus.
 */
public class DownloadProgress {
    public long id;
    public int status;
    public long totalBytes;
    public long currentBytes;
    public String packageName;
}
