/*
 * Checks a server for a newer app build, downloads the APK into app-private storage, verifies it
 * and hands it to the system installer. checkUpdate sends an async GET, parseUpdateInfo reads the
 * JSON reply, and showUpdate moves to the main thread and takes a task from getInstance.
 * startDownload prepares the file and runs the download. onPostExecute then calls installApk,
 * which checks md5 and signature before launching the install intent. The checking flag, the weak
 * context reference and the weak task reference are static and are touched from both main and pool
 * threads. Each task runs once; getInstance builds a new one after the previous is cancelled,
 * finished or collected.
 */
package com.bytedance.urgent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.network.NetHostUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

@SuppressWarnings("UnnecessaryLocalVariable")
public class VersionUpdater extends AsyncTask<String, Integer, Void> {

    /**
     * Holds what parseUpdateInfo extracts. md5 is an empty string when the server sent none.
     */
    static class UpdateInfo {
        public String downloadUrl;
        public String md5;
    }

    /**
     * Blocks overlapping checks. It is cleared only inside the request callback, which
     * performRequest always invokes.
     */
    static boolean checking;
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static WeakReference<VersionUpdater> instanceRef;
    /**
     * Weak so the updater does not keep an Activity alive. It is shared by the check, the download
     * task and the install step.
     */
    static WeakReference<Context> contextRef;

    private String apkPath;
    private File apkFile;
    private String downloadUrl;
    private String md5;
    private ProgressDialog progressDialog;

    // Uses the rewritten URL when the setting is enabled, falling back to the original URL on failure.
    private static URLConnection openConnection(URL url) throws IOException {
        if (AppSettings.getInstance().enableUrlReplaceHost.enable()) {
            String rewrittenUrl = NetHostUtils.resolveUrl(url.toString(), 0);
            try {
                return new URL(rewrittenUrl).openConnection();
            } catch (Exception e) {
                return url.openConnection();
            }
        }
        return url.openConnection();
    }

    static void checkUpdate(final Context context, String url) {
        if (checking) {
            return;
        }
        checking = true;
        contextRef = new WeakReference<>(context);
        // An empty or null url falls back to the check_version endpoint on UrlHelper's host.
        HttpUtils.requestAsync(TextUtils.isEmpty(url) ? "https://" + UrlHelper.getHost() + "/check_version/v6/" : url, HttpUtils.getCommonParams(), new HttpUtils.ResponseCallback() {
            public void onResponse(int status, String response) {
                HttpUtils.logDebug("status: " + status + ", response: " + response);
                checking = false;
                // If the context has been collected, the result is dropped; checking has already
                // been cleared, so a later check can run.
                if (contextRef == null || contextRef.get() == null) {
                    return;
                }
                // A 200 reply is parsed, and a null result makes showUpdate report that the app is
                // current. For other codes, the toast depends on whether a network is available.
                if (status == 200) {
                    UpdateInfo updateInfo = parseUpdateInfo(response);
                    showUpdate(updateInfo, context);
                } else if (HttpUtils.isNetworkAvailable(contextRef.get())) {
                    HttpUtils.showToastResId(contextRef.get(), R.string.urgent_msg_no_new_version);
                } else {
                    HttpUtils.showToastResId(contextRef.get(), R.string.urgent_error_network);
                }
            }
        });
    }

    /**
     * Restores the weak context when it is missing, so the method can also be called without a
     * prior checkUpdate.
     */
    static void showUpdate(final UpdateInfo updateInfo, Context context) {
        if (contextRef == null || contextRef.get() == null) {
            contextRef = new WeakReference<>(context);
        }
        // Posted to the main thread because starting the AsyncTask and building its progress
        // dialog belong there.
        handler.post(new Runnable() {
            public void run() {
                if (updateInfo != null && !TextUtils.isEmpty(updateInfo.downloadUrl)) {
                    getInstance().startDownload(updateInfo);
                } else {
                    HttpUtils.showToastResId(contextRef.get(), R.string.urgent_msg_is_latest);
                }
            }
        });
    }

    static VersionUpdater getInstance() {
        // A cancelled or finished task (a download whose check failed) cannot be run again, so it
        // is replaced with a fresh one, just like a missing or collected one.
        if (instanceRef == null || instanceRef.get() == null || instanceRef.get().isCancelled()
                || instanceRef.get().getStatus() == Status.FINISHED) {
            instanceRef = new WeakReference<>(new VersionUpdater());
        }
        return instanceRef.get();
    }

    /**
     * cancel(true) also interrupts the download thread. Clearing the reference makes the next
     * getInstance build a new task.
     */
    static void cancelUpdate() {
        if (instanceRef != null && instanceRef.get() != null && !instanceRef.get().isCancelled()) {
            instanceRef.get().cancel(true);
        }
        instanceRef = null;
    }

    private VersionUpdater() {}

    void startDownload(UpdateInfo updateInfo) {
        // Only a PENDING task may start, since an AsyncTask can execute once. Calls on a running
        // task return silently.
        if (contextRef == null || contextRef.get() == null || getStatus() != Status.PENDING) {
            return;
        }
        downloadUrl = updateInfo.downloadUrl;
        md5 = updateInfo.md5;
        startDownloadTask(contextRef.get());
    }

    private void startDownloadTask(Context context) {
        File dir = context.getFilesDir();
        if (dir.exists()) {
            // The APK always goes to the same path: files/urgent/xg_ott.apk.
            apkPath = dir.getAbsolutePath() + "/urgent/xg_ott.apk";
            apkFile = new File(apkPath);
            // Creates the directory when missing, otherwise removes any earlier download so it
            // cannot be mistaken for the new one.
            if (!apkFile.getParentFile().exists()) {
                apkFile.getParentFile().mkdirs();
            } else {
                if (apkFile.exists()) FileStore.delete(apkFile);
            }
            // The download URL is the single argument passed to doInBackground.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadUrl);
        } else {
            HttpUtils.showToastResId(context, R.string.urgent_error_storage);
        }
    }

    private void installApk() {
        if (contextRef == null || contextRef.get() == null) {
            return;
        }
        Context context = contextRef.get();
        File apkFile = new File(apkPath);
        if (!apkFile.exists()) {
            return;
        }
        // The hash is compared only when the server supplied one. On a mismatch, the file is
        // removed and the storage error is shown.
        if (!TextUtils.isEmpty(md5)) {
            String fileMd5 = SignatureChecker.fileMd5(apkFile);
            if (!md5.equals(fileMd5)) {
                FileStore.delete(apkFile);
                HttpUtils.showToastResId(context, R.string.urgent_error_storage);
                return;
            }
        }
        // The signature is checked on every install attempt, with the same cleanup on failure.
        if (!SignatureChecker.verifySignature(context, apkFile)) {
            FileStore.delete(apkFile);
            HttpUtils.showToastResId(context, R.string.urgent_error_storage);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 24, file URIs in intents throw FileUriExposedException. The file is therefore
        // shared through the FileProvider authority packageName + ".urgent.provider", with a read
        // grant.
        if (android.os.Build.VERSION.SDK_INT < 24) {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        } else {
            Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".urgent.provider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
        // Drops the finished task so the next update gets a fresh instance.
        instanceRef = null;
    }

    @Override
    protected Void doInBackground(String... url) {
        int count;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            URL urlObject = new URL(url[0]);

            HttpURLConnection connection = (HttpURLConnection) openConnection(urlObject);
            connection.connect();

            // download the file
            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(apkFile);

            byte data[] = new byte[4096];
            int fileLength = connection.getContentLength();
            int total = 0;
            // Stops early once cancelled. For example, 1,048,576 of 4,194,304 bytes publishes 25.
            while (!isCancelled() && (count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
                // publishing the progress....
                if (fileLength > 0) publishProgress((int) (total * 100.0F / fileLength));
            }
            output.flush();

            connection.disconnect();
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            HttpUtils.closeQuietly(input);
            HttpUtils.closeQuietly(output);
        }
    }

    @Override
    protected void onPreExecute() {
        if (contextRef == null || contextRef.get() == null) {
            return;
        }
        Context context = contextRef.get();
        if (context instanceof Activity) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.urgent_msg_download));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Backing out of the dialog cancels the task. AsyncTask then skips onPostExecute, so
            // nothing is installed.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    VersionUpdater.cancelUpdate();
                }
            });
            progressDialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (!isCancelled()) {
            installApk();
        }
    }

    /**
     * Expects {"message":"success","data":{"download_url":...,"md5":...}}. It returns null for any
     * other message, an empty URL, a URL that UrlHelper cannot resolve, or bad JSON. A missing
     * data object leads to a NullPointerException, which is caught and also yields null.
     */
    static UpdateInfo parseUpdateInfo(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String message = jsonObject.getString("message");
            if (!"success".equals(message)) {
                return null;
            }
            JSONObject dataObject = jsonObject.optJSONObject("data");
            String downloadUrl = dataObject.optString("download_url");
            if (TextUtils.isEmpty(downloadUrl)) {
                return null;
            }
            try {
                downloadUrl = UrlHelper.resolveUrl(downloadUrl);
            } catch (Exception ignore) {
                return null;
            }
            UpdateInfo updateInfo = new UpdateInfo();
            updateInfo.downloadUrl = downloadUrl;
            updateInfo.md5 = dataObject.optString("md5");
            return updateInfo;
        } catch (Throwable ignore) {
            return null;
        }
    }

}
