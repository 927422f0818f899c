/*
 * Decides how a hotfix patch is fetched and applied, after first checking that hotfixes are
 * enabled in AppSettings. It then takes one of two paths. The local debug path applies a patch
 * file placed in the external cache dir, and is used only when Logger.debug() is true and a flag
 * file exists. The remote path registers a HotfixManager listener and then applies whatever patch
 * was already prepared. When the listener later receives the server's patch list, it unapplies the
 * current patch if the list is empty. Otherwise it downloads the first usable entry, checks its
 * MD5 and applies it on a worker thread. Failures are logged and reported to MonitorUtils as
 * one-key JSON objects built by buildReport.
 */
package com.alvabex.android.tv;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.common.utility.DigestUtils;
import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.concurrent.ThreadPlus;
import com.bytedance.framwork.core.monitor.MonitorUtils;
import com.alvabex.android.common.businesslib.common.HotfixManager;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.network.NetHostUtils;
import com.alvabex.downloader.DownloadListener;
import com.alvabex.downloader.DownloadManager;
import com.alvabex.downloader.pojo.Task;
import com.alvabex.jupiter.thread.XGThreadPoolManager;
import com.veldavia.builddependencies.fixer.PatchManager;
import com.veldavia.builddependencies.util.ImportantLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PatchLoader {

    /**
     * The three arguments are passed unchanged to every PatchManager call below. When the hotfix
     * setting is off, the method returns without applying or unapplying anything.
     */
    public static void applyPatch(final Context context, final int appVersionCode, final String updateVersionCode) {
        if (!AppSettings.getInstance().hotfixEnabled.enable()) {
            ImportantLog.i("PatchManager", "hotfix disabled...");
            return;
        }

        if (isLocalDebugMode(context)) {
            applyLocalDebugPatch(context, appVersionCode, updateVersionCode);
        } else {
            applyRemotePatch(context, appVersionCode, updateVersionCode);
        }
    }

    /**
     * If the debug patch file exists, it is verified and prepared before applyPatch runs.
     * applyPatch runs even when the file is absent, so a patch prepared earlier still loads. Any
     * Throwable is only logged and does not reach the caller.
     */
    private static void applyLocalDebugPatch(Context context, int appVersionCode, String updateVersionCode) {
        try {
            ImportantLog.i("PatchManager", "start apply local debug patch ...");
            // If getExternalCacheDir returns null, the File constructor treats the name as a plain
            // relative path.
            File patchFile = new File(context.getExternalCacheDir(), ".local_debug_xigua.patch");
            if (patchFile.exists()) {
                PatchManager.verifyAndPreparePatch(context, patchFile, appVersionCode, updateVersionCode);
            }
            PatchManager.applyPatch(context, appVersionCode, updateVersionCode, XGThreadPoolManager.defaultCachedThreadPool);
            ImportantLog.i("PatchManager", "end apply local debug patch ...");
        } catch (Throwable t) {
            ImportantLog.e("PatchManager", Log.getStackTraceString(t));
        }
    }

    /**
     * The listener only records what to do when HotfixManager later calls onPatchInfos. The
     * already-prepared patch is applied synchronously at the end of this method, before any new
     * download can finish.
     */
    private static void applyRemotePatch(
        final Context context,
        final int appVersionCode,
        final String updateVersionCode
    ) {
        HotfixManager.setListener(new HotfixManager.PatchListener() {
            @Override
            public void onPatchInfos(JSONArray json) {
                // A null list changes nothing, and any loaded patch stays in place.
                if (json == null) {
                    ImportantLog.e("PatchManager", "patch json null");
                    return;
                }

                // An empty list means the server offers no patch. Unapplying runs on its own
                // ThreadPlus thread so the callback returns at once, and an error there is
                // reported under "err".
                if (json.length() == 0) {
                    // no patch. if patch already exist, unapply it
                    new ThreadPlus() {
                        @Override
                        public void run() {
                            try {
                                ImportantLog.i("PatchManager", "start unapply patch ...");
                                PatchManager.unapplyPatch(context, updateVersionCode);
                                ImportantLog.i("PatchManager", "end unapply patch");
                            } catch (Throwable t) {
                                ImportantLog.e("PatchManager", Log.getStackTraceString(t));
                                MonitorUtils.monitorStatusRate(
                                    "xigua_patch_manager", 0, buildReport("err", t.getMessage())
                                );
                            }
                        }
                    }.start();
                    return;
                }

                // The loop keeps the first entry that is a JSON object, is not marked offline, and
                // has a non-empty url and md5, then breaks. For example, with [{"offline":true},
                // {"url":"","md5":"a"}, {"url":"u","md5":"m","versioncode":3}], the third entry is
                // chosen with versionCode 3.
                PatchInfo info = null;
                int size = json.length();
                for (int i = 0; i < size; i++) {
                    JSONObject obj = json.optJSONObject(i);
                    if (obj == null) {
                        continue;
                    }

                    boolean offline = obj.optBoolean("offline");
                    if (offline) {
                        continue;
                    }

                    // only support first patch
                    String url = NetHostUtils.toCdnUrl(obj.optString("url"));
                    String md5 = obj.optString("md5");
                    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(md5)) {
                        ImportantLog.w("PatchManager", "url or md5 empty");
                        continue;
                    }

                    // optInt yields 0 when "versioncode" is missing, which would name the file
                    // 0.patch.
                    int versionCode = obj.optInt("versioncode");
                    info = new PatchInfo(versionCode, url, md5);

                    // Non-empty backup URLs are stored in info and appear in its log text; the
                    // download task below is built from info.url alone.
                    JSONArray backupUrlsArray = obj.optJSONArray("backup_urls");
                    if (backupUrlsArray != null) {
                        int backupUrlsSize = backupUrlsArray.length();
                        for (int i2 = 0; i2 < backupUrlsSize; i2++) {
                            String item = backupUrlsArray.optString(i2);
                            if (!TextUtils.isEmpty(item)) {
                                info.backupUrls.add(item);
                            }
                        }
                    }
                    break;
                }

                // When every entry was skipped, nothing is downloaded and the current patch is not
                // unapplied, unlike the empty-list case.
                if (info == null) {
                    ImportantLog.w("PatchManager", "info null, no need to download");
                    return;
                }

                // if same patch version loaded already, no need to download
                Integer version = PatchManager.getCurrentPatchVersionCode();
                // The Integer is unboxed only after the null check; null means no patch is loaded,
                // so the download goes ahead. If version 5 is loaded and the server offers 5, the
                // method returns; if it offers 6, 6.patch is downloaded.
                if (version != null && version == info.versionCode) {
                    ImportantLog.i("PatchManager", "patch version: " + version + " has loaded, no need to download");
                    return;
                }

                ImportantLog.i("PatchManager", "patch to download: " + info);

                // The directory is patch/download under the internal files dir. It is null only
                // when it is missing and mkdirs fails.
                File patchDir = getPatchDownloadDir(context);
                if (patchDir == null) {
                    ImportantLog.e("PatchManager", "get patch download dir error");
                    return;
                }

                File patchFile = new File(patchDir, info.versionCode + ".patch");
                DownloadManager downloadManager = DownloadManager.getInstance();
                // The manager is initialised with the context before the listener is added and the
                // task started.
                downloadManager.init(context);
                final Task task = new Task.Builder()
                    .url(info.url)
                    .savePath(patchFile.getAbsolutePath())
                    .build();
                // info is reassigned inside the loop, so the inner classes capture this final copy
                // instead.
                final PatchInfo patchInfo = info;
                // The listener is attached before start is called, so callbacks for this task
                // reach it.
                downloadManager.addListener(task, new DownloadListener() {
                        @Override
                        public void onStart(Task t) {
                            // do nothing
                        }

                        @Override
                        public boolean onFailed(Task task, int errorCode, Map<String, String> reportInfo) {
                            ImportantLog.e("PatchManager", "download error, task: " + task + ", errorCode: " + errorCode);
                            MonitorUtils.monitorStatusRate(
                                "xigua_patch_manager",
                                0,
                                buildReport("download", "patch download failed, errorCode: " + errorCode + ", reportInfo: " + reportInfo)
                            );
                            return false;
                        }

                        @Override
                        public void onProgress(Task task, long totalSize, long loadedSize, int percentage, float speed) {
                            // do nothing
                        }

                        @Override
                        public void onPause(Task t) {
                            // do nothing
                        }

                        @Override
                        public void onCancel(Task t) {
                            // do nothing
                        }

                        @Override
                        public void onSuccess(Task t, Map<String, String> reportInfo) {
                            new ThreadPlus() {
                                @Override
                                public void run() {
                                    ImportantLog.i("PatchManager", "patch download succeed, task: " + String.valueOf(t));
                                    MonitorUtils.monitorStatusRate("xigua_patch_manager", 0, buildReport("download", "succeed"));
                                    String md5 = DigestUtils.md5Hex(patchFile);
                                    if (!patchInfo.md5.equalsIgnoreCase(md5)) {
                                        String msg = "md5 check error, file md5: " + md5 + ", info md5: " + patchInfo.md5 + ", patch version: " + patchInfo.versionCode;
                                        ImportantLog.e("PatchManager", msg);
                                        MonitorUtils.monitorStatusRate("xigua_patch_manager", 0, buildReport("err", msg));
                                        return;
                                    }

                                    // apply downloaded patch
                                    try {
                                        // The downloaded file must be verified and prepared before
                                        // applyPatchSync can load it. A Throwable from either step
                                        // is reported with the patch version.
                                        PatchManager.verifyAndPreparePatch(context, patchFile, appVersionCode, updateVersionCode);
                                        PatchManager.applyPatchSync(context, appVersionCode, updateVersionCode);
                                    } catch (Throwable t) {
                                        ImportantLog.e("PatchManager", Log.getStackTraceString(t));
                                        MonitorUtils.monitorStatusRate(
                                            "xigua_patch_manager",
                                            0,
                                            buildReport("err", "patch version: " + patchInfo.versionCode + ", msg: " + t.getMessage())
                                        );
                                    }
                                }
                            }.start();
                        }
                    });
                downloadManager.start(task);
                // This "start" report is sent as soon as start is requested, not when bytes begin
                // to arrive.
                MonitorUtils.monitorStatusRate("xigua_patch_manager", 0, buildReport("download", "start"));
            }
        });

        // apply old patch
        try {
            // This applies the previously prepared patch using the cached thread pool. It runs on
            // every remote call, whatever the server later returns.
            ImportantLog.i("PatchManager", "start apply patch ...");
            PatchManager.applyPatch(context, appVersionCode, updateVersionCode, XGThreadPoolManager.defaultCachedThreadPool);
            ImportantLog.i("PatchManager", "end apply patch");
        } catch (Throwable t) {
            ImportantLog.e("PatchManager", Log.getStackTraceString(t));
            MonitorUtils.monitorStatusRate("xigua_patch_manager", 0, buildReport("err", t.getMessage()));
        }
    }

    /**
     * Both conditions must hold. Any Throwable, for example from getExternalCacheDir, falls back
     * to remote mode.
     */
    private static boolean isLocalDebugMode(Context context) {
        try {
            return Logger.debug()
                && new File(context.getExternalCacheDir(), ".local_patch_debug_mode.flag").exists();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns an object with one key-value pair, such as {"download":"start"}. If put throws, the
     * empty object is returned instead.
     */
    static JSONObject buildReport(String name, String msg) {
        JSONObject object = new JSONObject();
        try {
            object.put(name, msg);
        } catch (JSONException e) {
            // ignore
        }
        return object;
    }

    /**
     * An existing directory is returned as is; null means it was missing and could not be created.
     */
    static File getPatchDownloadDir(Context context) {
        File patchDir = new File(context.getFilesDir(), "patch/download");
        if (!patchDir.exists()) {
            if (!patchDir.mkdirs()) {
                return null;
            }
        }
        return patchDir;
    }

    /**
     * Holds the chosen entry from the server list; toString is used in the "patch to download" log
     * line.
     */
    private static final class PatchInfo {
        final int versionCode;
        final String url;
        final String md5;
        final List<String> backupUrls = new ArrayList<>();

        PatchInfo(int versionCode, String url, String md5) {
            this.versionCode = versionCode;
            this.url = url;
            this.md5 = md5;
        }

        @Override
        public String toString() {
            return "Info{" +
                "versionCode=" + versionCode +
                ", url='" + url + '\'' +
                ", md5='" + md5 + '\'' +
                ", backupUrls=" + backupUrls +
                '}';
        }
    }
}
