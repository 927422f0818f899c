package com.alvabex.android.foundation.download.download;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Opening finished downloads.
 */
public class DownloadUtils {

    /**
     * Opens the file of a finished download with the app that handles its type; an APK goes to the
     * package installer. From API 24 the file is shared through the "<package>.fileprovider"
     * FileProvider. Returns false when the download or its file is missing or nothing can open it.
     */
    public static boolean openDownloaded(Context context, long id, int flags) {
        DownloadInfo info = DownloadService.getInstance(context).getDownloadInfo(id);
        if (info == null || TextUtils.isEmpty(info.filePath)) {
            return false;
        }
        File file = new File(info.filePath);
        if (!file.exists()) {
            return false;
        }
        String mimeType = info.mimeType;
        if (TextUtils.isEmpty(mimeType)) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(file), mimeType);
        }
        intent.addFlags(flags);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
