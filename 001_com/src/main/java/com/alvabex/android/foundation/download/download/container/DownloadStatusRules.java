package com.alvabex.android.foundation.download.download.container;

import android.net.Uri;

/**
 * Status values of the download table and the rules that group them. The values are those of the
 * platform download provider: 1xx not finished, 2xx success, 4xx and 5xx errors.
 */
public class DownloadStatusRules {

    public static final DownloadStatusRules INSTANCE = new DownloadStatusRules();

    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_PAUSED_BY_APP = 193;
    public static final int STATUS_WAITING_TO_RETRY = 194;
    public static final int STATUS_WAITING_FOR_NETWORK = 195;
    public static final int STATUS_QUEUED_FOR_WIFI = 196;
    public static final int STATUS_INSUFFICIENT_SPACE_ERROR = 198;
    public static final int STATUS_DEVICE_NOT_FOUND_ERROR = 199;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_CANCELED = 490;
    public static final int STATUS_FILE_ERROR = 492;
    public static final int STATUS_HTTP_DATA_ERROR = 495;

    /**
     * Base uri of the download rows; a row is this uri with its id appended. It only names rows of
     * DownloadProvider and the intents of DownloadHandlerService; no content provider serves it.
     */
    public final Uri contentUri = Uri.parse("content://com.alvabex.downloads/my_downloads");

    private DownloadStatusRules() {
    }

    public boolean isStatusCompleted(int status) {
        return isStatusSuccess(status) || isStatusError(status);
    }

    public boolean isStatusSuccess(int status) {
        return status >= 200 && status < 300;
    }

    public boolean isStatusError(int status) {
        return status >= 400 && status < 600;
    }
}
