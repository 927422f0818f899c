/*
 * Builds a download request for the app's DownloadService and enqueues it into the public
 * Downloads directory. The method returns the id from enqueue, or -1 on any failure. The file
 * name, the MIME type and the network and notification settings all come from the arguments.
 */
package com.alvabex.android.common.businesslib.legacy.download;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;
import com.alvabex.android.common.uilibrary.toast.ToastUtils2;
import com.alvabex.android.foundation.download.download.DownloadService;
import com.alvabex.android.foundation.network.Header;

import java.io.File;
import java.util.List;

public class DownloadTaskHelper {
    /**
     * Returns -1 for a null context, a missing service, no usable file name, a Downloads directory
     * that cannot be created, or any Throwable.
     */
    public static long addDownloadTask(String url, String title, boolean onlyWifi, Context context,
                                       String mimeType, List<Header> headers, boolean showToast,
                                       boolean isVisible, boolean onlyWifiForce) {
        if (context == null) {
                return -1;
        }

        DownloadService downloadManager = null;
        try {
            downloadManager = DownloadService.getInstance(context);
        } catch (Exception ex) {
        }
        if (downloadManager == null) {
            return -1;
        }

        try {
            Uri uri = Uri.parse(url);
            String lastSeg = uri.getLastPathSegment();
            String fileName = null;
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

            // The notification title falls back to the file name when no title is given.
            String description = title;
            if (StringUtils.isEmpty(description)) {
                description = fileName;
            }

            DownloadService.DownloadRequest request = new DownloadService.DownloadRequest(uri);
            if (headers != null) {
                for (Header header : headers) {
                    request.addRequestHeader(header.getName(), header.getValue());
                }
            }

            // onlyWifi also marks an APK download: "game" becomes "game.apk".
            if (onlyWifi && !fileName.endsWith(".apk")) {
                fileName += ".apk";
            }
            // Any ".apk" name replaces the mimeType argument with the package-archive type.
            if (onlyWifi || fileName.endsWith(".apk")) {
                mimeType = "application/vnd.android.package-archive";
            }

            if (!StringUtils.isEmpty(mimeType)) {
                request.setMimeType(mimeType);
            }

            request.setTitle((CharSequence) description);

            File defaultDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The directory is created only when it is missing; a null directory skips this check
            // and the request still goes ahead.
            if (defaultDir != null && defaultDir.exists() == false) {
                if (defaultDir.mkdirs() == false) {
                    return -1;
                }
            }

            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            if (isVisible) {
                request.setNotificationVisibility(1);
            } else {
                request.setNotificationVisibility(2);
            }

            request.setAllowedOverRoaming(false);

            // A network type is set only when onlyWifiForce is true; onlyWifi alone sets no
            // network restriction.
            if (onlyWifiForce) {
                request.setAllowedNetworkTypes(2);
            }

            long result = downloadManager.enqueue(request);

            // The toast is shown only after enqueue returns without throwing.
            if (showToast) {
                ToastUtils2.showResourceDefault(context, 2131361933);
            }

            return result;
        } catch (Throwable tr) {
            Logger.d("MyDownloadManager", "add download task error:" + tr);
        }
        return -1;
    }
}
