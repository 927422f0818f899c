package com.alvabex.android.foundation.download.download;

import android.database.Cursor;

/**
 * One row of the download table. instance is the internal status (see DownloadStatusRules),
 * status the public one from DownloadService.translateStatus (8 when finished).
 */
public class DownloadInfo {
    public long id;
    public String uri;
    public String title;
    /**
     * Text the pre-API 9 notification shows instead of the remaining time. Requests have no field
     * for it, so it stays empty.
     */
    public String contentInfo;
    public String mimeType;
    public String filePath;
    public String headers;
    public int instance;
    public int status;
    public int visibility;
    public long totalBytes;
    public long currentBytes;
    public int allowedNetworkTypes;
    public boolean allowRoaming;
    /**
     * Package of a downloaded APK, read from the file once it is complete.
     */
    public String packageName;
    public boolean deleted;

    static DownloadInfo fromCursor(Cursor cursor) {
        DownloadInfo info = new DownloadInfo();
        info.id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadProvider.COLUMN_ID));
        info.uri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadProvider.COLUMN_URI));
        info.title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadProvider.COLUMN_TITLE));
        info.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(DownloadProvider.COLUMN_MIME_TYPE));
        info.filePath = cursor.getString(cursor.getColumnIndexOrThrow(DownloadProvider.COLUMN_DATA));
        info.headers = cursor.getString(cursor.getColumnIndexOrThrow(DownloadProvider.COLUMN_HEADERS));
        info.instance = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadProvider.COLUMN_STATUS));
        info.status = DownloadService.translateStatus(info.instance);
        info.visibility = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadProvider.COLUMN_VISIBILITY));
        info.totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadProvider.COLUMN_TOTAL_BYTES));
        info.currentBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadProvider.COLUMN_CURRENT_BYTES));
        info.allowedNetworkTypes = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadProvider.COLUMN_ALLOWED_NETWORK_TYPES));
        info.allowRoaming = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadProvider.COLUMN_ALLOW_ROAMING)) != 0;
        info.packageName = cursor.getString(cursor.getColumnIndexOrThrow(DownloadProvider.COLUMN_PACKAGE_NAME));
        info.deleted = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadProvider.COLUMN_DELETED)) != 0;
        return info;
    }
}
