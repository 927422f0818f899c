/*
 * Asks a config endpoint for a hotfix patch and downloads it. checkPatchUpdate posts a small JSON
 * body with query params and parses the reply. It takes the first usable patch entry and calls
 * downloadPatch, which streams the file into a .tmp file. When nothing was written, downloadPatch
 * falls back to the backup URLs in turn, and it renames the file to <versionCode>.patch only when
 * its MD5 matches. The callback gets onSuccess with that file only if it exists and its signing
 * certificates match the app's; the other outcomes shown call onFailure.
 */
package com.bytedance.urgent;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class HotfixManager {

    interface PatchCallback {
        void onSuccess(File patchFile);
        void onFailure();
    }

    /**
     * Rewrites the URL's host through the resolver only when the URL-replace setting is on. If
     * building or opening the rewritten URL throws, it falls back to opening the original URL.
     */
    private static java.net.URLConnection openConnectionWithProxy(java.net.URL url) throws java.io.IOException {
        if (com.alvabex.android.common.businesslib.common.app.settings.AppSettings.getInstance().enableUrlReplaceHost.enable()) {
            String replaced = com.alvabex.android.common.businesslib.common.network.NetHostUtils.resolveUrl(url.toString(), 0);
            try {
                return new java.net.URL(replaced).openConnection();
            } catch (Exception ignored) {}
        }
        return url.openConnection();
    }

    /**
     * The whole check runs inside the response callback. A null callback is allowed; results are
     * then simply dropped.
     */
    static void checkPatchUpdate(Context context, final PatchCallback callback) {
        String body = buildRequestBody(context);
        // buildRequestBody returns null only when building the JSON throws, so that case fails at
        // once without any request.
        if (TextUtils.isEmpty(body)) {
            if (callback != null) callback.onFailure();
            return;
        }

        String patchUrl = "https://" + UrlHelper.getHost() + "/api/plugin/config/v3/";
        HttpUtils.performRequest(patchUrl, buildQueryParams(context), body, defaultHeaders(), new HttpUtils.ResponseCallback() {
            @Override
            public void onResponse(int statusCode, String response) {
                HttpUtils.logDebug("HotfixHelper-onResponse:" + response);
                if (statusCode == 200 && !TextUtils.isEmpty(response)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        String msg = json.optString("message", "");
                        // A reply counts as valid only when message is exactly "success"; a
                        // missing message defaults to "" and fails.
                        if (!msg.equals("success")) {
                            // 不合法的返参
                            if (callback != null) callback.onFailure();
                            return;
                        }

                        JSONObject dataObject = json.getJSONObject("data");
                        // optJSONArray gives null when patch is absent; length() then throws, and
                        // the catch below reports failure.
                        JSONArray patchArray = dataObject.optJSONArray("patch");
                        int patchCount = patchArray.length();
                        if (patchCount <= 0) {
                            // 不合法的返参
                            if (callback != null) callback.onFailure();
                            return;
                        }

                        JSONObject patchObject;
                        // Entries are tried in order. The first one that passes the null, offline,
                        // url and md5 checks is the only one downloaded, and the return inside the
                        // loop ends the check after it, whatever its outcome.
                        for (int i = 0; i < patchCount; i++) {
                            patchObject = patchArray.optJSONObject(i);
                            if (patchObject == null) {
                                // 不合法的返参
                                continue;
                            }
                            boolean isOffline = patchObject.optBoolean("offline");
                            if (isOffline) {
                                // 接口要求下线
                                continue;
                            }

                            String url = patchObject.optString("url");
                            String md5 = patchObject.optString("md5");
                            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(md5)) {
                                // 不合法的返参，跳过
                                continue;
                            }
                            // A missing versioncode gives 0, so the files are then named
                            // 0.patch.tmp and 0.patch.
                            int versionCode = patchObject.optInt("versioncode");
                            PatchInfo patchInfo = new PatchInfo(UrlHelper.resolveUrl(url), md5, versionCode);
                            // Backup URLs are resolved the same way as the main one and empty ones
                            // are dropped; downloadPatch tries them in list order.
                            JSONArray backUrls = patchObject.optJSONArray("backup_urls");
                            if (backUrls != null) {
                                int size = backUrls.length();
                                for (int j = 0; j < size; j++) {
                                    String tmp = backUrls.optString(j);
                                    if (!TextUtils.isEmpty(tmp)) {
                                        patchInfo.backupUrls.add(UrlHelper.resolveUrl(tmp));
                                    }
                                }
                            }

                            // The download is blocking and runs on whatever thread delivers this
                            // response. Its outcome is read back only from whether the final
                            // .patch file exists.
                            downloadPatch(patchInfo, getPatchDownloadDir(context));

                            File patchFile = new File(getPatchDownloadDir(context), patchInfo.versionCode + ".patch");
                            // After the MD5 check in downloadPatch, this signature check is the
                            // second gate. A file failing it is deleted, so a later check
                            // downloads it afresh.
                            if (patchFile.exists() && SignatureChecker.verifySignature(context, patchFile)) {
                                HttpUtils.logDebug("HotfixHelper-downloaded patch file:" + patchFile.getAbsolutePath());
                                if (callback != null) callback.onSuccess(patchFile);
                            } else {
                                if (patchFile.exists()) {
                                    FileStore.delete(patchFile);
                                }
                                if (callback != null) callback.onFailure();
                            }
                            return;
                        }
                        if (callback != null) callback.onFailure();
                    } catch (Throwable throwable) {
                        // 解析出错，兜底
                        if (callback != null) callback.onFailure();
                    }
                    return;
                }
                if (callback != null) callback.onFailure();
            }
        });
    }

    /**
     * Streams patchInfo.url into <versionCode>.patch.tmp inside downloadDir. Any exception during
     * the transfer deletes the partial tmp file, and that missing file is what sends control into
     * the backup-URL retry below.
     */
    static void downloadPatch(PatchInfo patchInfo, File downloadDir) {
        if (patchInfo == null || downloadDir == null) return;
        File tmpPatchFile = new File(downloadDir, patchInfo.versionCode + ".patch.tmp");
        java.net.HttpURLConnection connection = null;
        BufferedInputStream input = null;
        OutputStream output = null;
        byte[] buffer = new byte[4096];
        try {
            java.net.URL url = new java.net.URL(patchInfo.url);
            connection = (java.net.HttpURLConnection)openConnectionWithProxy(url);
            connection.connect();
            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(tmpPatchFile);
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            output.flush();
        } catch (Throwable throwable) {
            FileStore.delete(tmpPatchFile);
        } finally {
            HttpUtils.closeQuietly(input);
            HttpUtils.closeQuietly(output);
            if (connection != null) connection.disconnect();
        }

        // Each retry takes the backup at urlIndex, advances urlIndex by one and recurses. Example
        // with two backups: the main URL fails, 0 < 2 so backup 0 is tried and urlIndex becomes 1;
        // if that fails too, backup 1 is tried; after that 2 < 2 is false and the method stops.
        if (!tmpPatchFile.exists()) {
            if (patchInfo.urlIndex < patchInfo.backupUrls.size()) {
                patchInfo.url = patchInfo.backupUrls.get(patchInfo.urlIndex);
                patchInfo.urlIndex++;
                downloadPatch(patchInfo, downloadDir);
            }
            return;
        }

        String md5 = SignatureChecker.fileMd5(tmpPatchFile);
        // On a mismatch, including a null digest when hashing fails, the tmp file is deleted and
        // no .patch file appears, which the caller treats as failure.
        if (!TextUtils.equals(md5, patchInfo.md5)) {
            FileStore.delete(tmpPatchFile);
        } else {
            // The caller detects success only by whether this renamed .patch file exists
            // afterwards.
            tmpPatchFile.renameTo(new File(downloadDir, patchInfo.versionCode + ".patch"));
        }
    }

    /**
     * Mutable state for one patch download: url is replaced by the next backup on each retry, and
     * urlIndex points at the next backup URL to try.
     */
    private static class PatchInfo {

        String url;
        final String md5;
        final int versionCode;
        final List<String> backupUrls = new ArrayList<>();
        int urlIndex = 0;

        private PatchInfo(String url, String md5, int versionCode) {
            this.url = url;
            this.md5 = md5;
            this.versionCode = versionCode;
        }

    }

    private static Map<String, String> defaultHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        return headers;
    }

    /**
     * The body carries an empty patch list and debug set to 1 when the app is debuggable, else 0.
     * A failure while reading the flag just leaves it at 0.
     */
    private static String buildRequestBody(Context context) {
        try {
            boolean debug = false;
            try {
                debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            } catch (Exception ignored) {
            }

            JSONObject body = new JSONObject();
            body.put("patch", new JSONArray());
            body.put("debug", debug ? 1 : 0);
            return body.toString();
        } catch (Throwable throwable) {
        }
        return null;
    }

    /**
     * Creates patch/download under the app's files dir on demand, and returns null if it cannot be
     * created.
     */
    static File getPatchDownloadDir(Context context) {
        File dir = new File(context.getFilesDir(), "patch/download");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }
        return dir;
    }

    /**
     * Starts from the shared common params and adds fixed values; both timestamps are the current
     * time in ms. channel is set to "update" only when the common params do not already carry one.
     */
    private static Map<String, Object> buildQueryParams(Context context) {
        Map<String, Object> params = HttpUtils.getCommonParams();
        params.put("ac", "wifi");
        params.put("_rticket", System.currentTimeMillis());
        params.put("cdid_ts", System.currentTimeMillis());
        params.put("language", "zh");
        if (!params.containsKey("channel")) {
            params.put("channel", "update");
        }
        return params;
    }

}
