/*
 * Does the same job as DownloadTaskHelper but through the platform DownloadManager. The file name,
 * MIME type and Downloads-directory handling are the same. The notification always stays visible
 * and reports completion on API 11 and above. No network type is set, so only roaming is turned
 * off.
 */
package com.alvabex.android.common.businesslib.legacy.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;
import com.alvabex.android.common.uilibrary.toast.ToastUtils2;
import com.alvabex.android.foundation.network.Header;

import java.io.File;
import java.util.List;

public class SystemDownloadHelper {
    /**
     * 向下载管理框架中添加下载任务
     *
     */
    public static long addSystemDownloadTask(String downloadUrl, String title, boolean onlyWifi,
                                             Context context, String mimeType,
                                             List<Header> extraHeaders,
                                             boolean showToast) {
        // Returns -1 for a null context, a missing service, no usable file name, a Downloads
        // directory that cannot be created, or any Throwable.
        if (context == null) {
            return -1;
        }

        DownloadManager downloadManager;
        try {
            downloadManager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
        } catch (Exception ex) {
            return -1;
        }
        if (downloadManager == null) {
            return -1;
        }

        try {
            Uri uri = Uri.parse(downloadUrl);
            String lastSeg = uri.getLastPathSegment();
            String fileName = null;
            // File name fallback: the last URL segment, then the title, then "default.apk" only
            // when onlyWifi is set.
            if (StringUtils.isEmpty(lastSeg)) {
                if (!StringUtils.isEmpty(title)) {
                    fileName = title;
                } else if (onlyWifi) {
                    fileName = "default.apk";
                } else {
                    return -1;
                }
            } else {
                fileName = lastSeg;
            }

            String description = title;
            if (StringUtils.isEmpty(description)) {
                description = fileName;
            }

            DownloadManager.Request request = new DownloadManager.Request(uri);
            if (extraHeaders != null) {
                for (Header header : extraHeaders) {
                    request.addRequestHeader(header.getName(), header.getValue());
                }
            }

            // Request.setNotificationVisibility exists from API 11 (Honeycomb); below that the
            // request keeps its default visibility.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new NotificationVisibilityConfigurer().
                        applyVisibility(request);
            }

            // onlyWifi forces an ".apk" name, and any ".apk" name replaces the mimeType argument
            // with the package-archive type.
            if (onlyWifi && !fileName.endsWith(".apk")) {
                fileName += ".apk";
            }
            if (onlyWifi || fileName.endsWith(".apk")) {
                mimeType = "application/vnd.android.package-archive";
            }

            if (!StringUtils.isEmpty(mimeType)) {
                request.setMimeType(mimeType);
            }

            request.setTitle(description);

            File defaultDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The directory is created only when it is missing; a null directory skips this check.
            if (defaultDir != null && defaultDir.exists() == false) {
                if (defaultDir.mkdirs() == false) {
                        return -1;
                }
            }
            request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, fileName);

            // onlyWifi does not restrict the network here; only roaming is turned off.
            request.setAllowedOverRoaming(false);

            // The result is the system download id that the caller uses to track the download.
            long result = downloadManager.enqueue(request);

            if (showToast) {
                ToastUtils2.showResourceDefault(context, 2131361933);
            }

            return result;
        } catch (Throwable tr) {
            Logger.d("MyDownloadManager", "add download task error:" + tr);
        }
        return -1;
    }

    /**
     * Sets VISIBILITY_VISIBLE_NOTIFY_COMPLETED, which keeps the notification shown while
     * downloading and after the download completes.
     */
    private static class NotificationVisibilityConfigurer {
        public void applyVisibility(DownloadManager.Request request) {
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
    }

}
