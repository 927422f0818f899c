package com.alvabex.android.foundation.download.download;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alvabex.android.foundation.download.download.container.DownloadStatusRules;

/**
 * Handles the intents of the download notifications (data: the row uri):
 * DOWNLOAD_CLICK (the right button) pauses a running download and resumes a stopped or failed
 * one; DOWNLOAD_OPEN opens a finished download and hides its notification; DOWNLOAD_DELETE
 * removes the download with its file; DOWNLOAD_HIDE (notification swiped away) hides a finished
 * download's notification.
 */
public class DownloadHandlerService extends IntentService {

    static final String ACTION_CLICK = "android.ss.intent.action.DOWNLOAD_CLICK";
    static final String ACTION_OPEN = "android.ss.intent.action.DOWNLOAD_OPEN";
    static final String ACTION_DELETE = "android.ss.intent.action.DOWNLOAD_DELETE";
    static final String ACTION_HIDE = "android.ss.intent.action.DOWNLOAD_HIDE";

    public DownloadHandlerService() {
        super("DownloadHandlerService");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        DownloadListener listener = Initializer.getListener();
        if (listener != null) {
            listener.onContextAttached(base);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getData() == null || intent.getAction() == null) {
            return;
        }
        long id = ContentUris.parseId(intent.getData());
        DownloadService service = DownloadService.getInstance(this);
        DownloadInfo info = service.getDownloadInfo(id);
        if (info == null) {
            // The download is gone; drop the notification the click came from.
            DownloadNotifier.getInstance(this).cancelNotification(intent.getStringExtra("extra_notification_tag"));
            return;
        }
        switch (intent.getAction()) {
            case ACTION_CLICK:
                if (info.instance == DownloadStatusRules.STATUS_PENDING
                        || info.instance == DownloadStatusRules.STATUS_RUNNING) {
                    service.pause(id);
                } else {
                    service.resume(id);
                }
                break;
            case ACTION_OPEN:
                if (DownloadUtils.openDownloaded(this, id, Intent.FLAG_ACTIVITY_NEW_TASK)) {
                    boolean isApk = "application/vnd.android.package-archive".equals(info.mimeType)
                            || (!TextUtils.isEmpty(info.filePath) && info.filePath.endsWith(".apk"));
                    service.reportStatus(id, isApk ? 3 : 2);
                }
                DownloadNotifier.getInstance(this).refresh(this, id);
                break;
            case ACTION_DELETE:
                service.remove(id);
                break;
            case ACTION_HIDE:
                DownloadNotifier.getInstance(this).refresh(this, id);
                break;
            default:
                break;
        }
    }
}
