package com.alvabex.downloader;

import com.alvabex.downloader.pojo.Task;

import java.util.Map;

/**
 * Callbacks for one Task, called on the download thread.
 */
public interface DownloadListener {

    void onStart(Task task);

    /**
     * errorCode is the HTTP status when the server answered with something other than 200, else
     * -1. reportInfo holds "url" and "message". Returning true starts the task again.
     */
    boolean onFailed(Task task, int errorCode, Map<String, String> reportInfo);

    /**
     * totalSize is -1 when the server sends no length; percentage is then 0. speed is in bytes per
     * second.
     */
    void onProgress(Task task, long totalSize, long loadedSize, int percentage, float speed);

    void onPause(Task task);

    void onCancel(Task task);

    /**
     * reportInfo holds "url", "size" (bytes) and "duration" (ms).
     */
    void onSuccess(Task task, Map<String, String> reportInfo);
}
