package com.alvabex.android.foundation.download.download;

/**
 * Told about user-visible steps of a download: 1 finished, 2 opened, 3 opened for install.
 * Registered through DownloadService.addEventReporter.
 */
public interface DownloadStatusListener {

    void onDownloadStatusChanged(long id, int status);
}
