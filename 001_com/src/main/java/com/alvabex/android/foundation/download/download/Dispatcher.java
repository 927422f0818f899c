package com.alvabex.android.foundation.download.download;

/**
 * Receives the progress of one download from DownloadNotifier. position is 1 while running, 2
 * when stopped and 3 when finished or waiting; speed is in bytes per second.
 */
public interface Dispatcher {

    void onDownloadUpdate(DownloadProgress progress, int position, long totalBytes, long currentBytes, long speed);
}
