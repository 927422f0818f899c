/*
 * Installs a downloaded upgrade APK. The Anhui channel goes through SilentInstallClient, and every
 * other channel launches the system installer with an ACTION_VIEW intent. initCustomizedInstallSDK
 * connects that client. Each client call catches Throwable and logs its message under TAG instead
 * of throwing.
 */
package com.alvabex.hostcommon.proxy.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.silentinstall.client.binding.SilentInstallClient;
import com.alvabex.android.common.businesslib.common.network.NetHostUtils;
import com.veldavia.builddependencies.util.ImportantLog;

import java.io.File;

public class AppUpgradeInstallUtils {
    private static final String MIME_APK = "application/vnd.android.package-archive";
    private static final String TAG = "AppUpgradeInstallUtils";

    @NewProxy(version = 313)
    public static void installApk4Upgrade(Context context, File apkFile) {
        // A null context or file returns without doing anything, and no error reaches the caller.
        if (context == null || apkFile == null) {
            return;
        }
        if (NetHostUtils.isAnhuiChannel()) {
            installCustomizedApk(context, apkFile.getPath());
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= 24) {
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, MIME_APK);
            } else {
                intent.setDataAndType(Uri.fromFile(apkFile), MIME_APK);
            }
            context.startActivity(intent);
        }
    }

    @NewProxy(version = 313)
    public static void initCustomizedInstallSDK(Context context) {
        if (context == null) {
            return;
        }
        try {
            SilentInstallClient.getInstance(context).connect();
        } catch (Throwable ex) {
            ImportantLog.e(TAG, ex.getMessage());
        }
    }

    /**
     * Returns false for a null context, an empty path or any thrown error; otherwise it returns
     * the client's own result.
     */
    private static boolean installCustomizedApk(Context context, String apkFilePath) {
        if (context == null || TextUtils.isEmpty(apkFilePath)) {
            return false;
        }
        try {
            return SilentInstallClient.getInstance(context).installApk(apkFilePath);
        } catch (Throwable ex) {
            ImportantLog.e(TAG, ex.getMessage());
            return false;
        }
    }

    /**
     * Follows the same contract as installCustomizedApk, keyed by package name instead of file
     * path.
     */
    private static boolean uninstallCustomizedApk(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            return SilentInstallClient.getInstance(context).uninstallApk(packageName);
        } catch (Throwable ex) {
            ImportantLog.e(TAG, ex.getMessage());
            return false;
        }
    }

}
