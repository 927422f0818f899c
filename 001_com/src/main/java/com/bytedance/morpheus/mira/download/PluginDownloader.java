/*
 * Downloads plugin packages with Downloader and turns download callbacks into states, monitor
 * records and hub events. download2 enqueues one package with a listener and a pre-start check.
 * After a successful download, the file is checked against its md5 and the host ABI and then,
 * depending on the download type, installed, kept under a timestamped name or handed to
 * PreDownloadManager. A failure, a skipped download and a success with non-null info each resume
 * downloads paused by DownloadPauser. For types other than 3 they also record the version in
 * InstalledVersionCache and let PreDownloadManager try predownloads.
 */
package com.bytedance.morpheus.mira.download;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.bytedance.common.utility.DigestUtils;
import com.bytedance.mira.Mira;
import com.bytedance.mira.helper.PluginDirHelper;
import com.bytedance.mira.log.MiraLogger;
import com.bytedance.mira.plugin.Plugin;
import com.bytedance.mira.plugin.PluginManager;
import com.bytedance.mira.pm.packageinfo.PackageInfoUtils;
import com.bytedance.morpheus.MorpheusContext;
import com.bytedance.morpheus.StateManager;
import com.bytedance.morpheus.state.PluginState;
import com.bytedance.morpheus.mira.MiraMorpheusHelper;
import com.bytedance.morpheus.mira.util.NetworkHelper;
import com.bytedance.morpheus.mira.foreground.PluginEventHub;
import com.bytedance.morpheus.mira.monitor.PluginStateReporter;
import com.alvabex.android.tv.application.log.AppLogger;
import com.ss.android.socialbase.downloader.constants.EnqueueType;
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.depend.h;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PluginDownloader {
    static final String TAG = "morpheus-" + PluginDownloader.class.getSimpleName();

    /**
     * Sets the queue mode for every download2 call: QUEUE appends each new task at the tail, and
     * CONCURRENCE, the default, enqueues with ENQUEUE_NONE. The int downloadType parameter of
     * download2 is separate and selects what happens after verification.
     */
    public MiraMorpheusHelper.DownloadType downloadType = MiraMorpheusHelper.DownloadType.CONCURRENCE;

    private static volatile PluginDownloader instance;
    private Application application;
    /**
     * Minute resolution. It is shared across threads, so format calls lock on it because
     * SimpleDateFormat is not thread-safe.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Reads the host config, so MorpheusContext.init must have run before the first getInstance.
     */
    private PluginDownloader() {
        application = MorpheusContext.getConfig().getAppContext();
        dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
    }

    public static PluginDownloader getInstance() {
        if (instance == null) {
            synchronized (PluginDownloader.class) {
                if (instance == null) {
                    instance = new PluginDownloader();
                }
            }
        }
        return instance;
    }


    /**
     * 下载插件
     *
     * @param url         下载链接
     * @param packageName 插件名
     * @param versionCode 版本号
     * @param wifiOnly    是否只有wifi下才启动下载
     * @param downloadType 下载类型
     * @param pauseMode     1: 暂停其它下载
     */
    public void download2(final String url, final String packageName, final int versionCode,
                   final String md5, final boolean wifiOnly, List<String> backUpUrlList, int downloadType, int pauseMode) {
        // Each call builds its own listener that captures packageName, versionCode, md5 and the
        // int downloadType, so its callbacks act on the values of the call that created them.
        AbsDownloadListener subThreadListener = new AbsDownloadListener() {
            @Override
            public void onProgress(DownloadInfo info) {
                if (info != null) {
                    updateDownloadProgress(info, downloadType, packageName, versionCode);
                }
            }

            @Override
            public void onStart(DownloadInfo info) {
                MiraLogger.d(TAG, "download start : " + packageName + " : " + versionCode);
                PluginStateReporter.getInstance().getMonitor().record(10000, packageName, versionCode, -1, -1, null, System.currentTimeMillis());
                PluginEventHub.getInstance().dispatch(10000, packageName);
            }

            @Override
            public void onSuccessed(DownloadInfo info) {
                // A null info skips verification, the resume of paused downloads and the state
                // reset.
                if (info != null) {
                    MiraLogger.d(TAG, "download onSuccessed : " + packageName + " : " + versionCode);
                    // Paused downloads restart here, before verification and install, without
                    // waiting for either.
                    resumePaused();
                    verifyAndInstall(downloadType, info, md5, packageName, versionCode);
                    resetPluginState(downloadType, packageName, versionCode);
                }
            }

            @Override
            public void onFailed(DownloadInfo info, BaseException baseException) {
                MiraLogger.d(TAG, "download onFailed : " + packageName + " : " + versionCode);

                resumePaused();

                reportDownloadFailure(downloadType, packageName, versionCode, baseException);
                resetPluginState(downloadType, packageName, versionCode);
            }
        };

        h interceptor = new h() {
            @Override
            public boolean a() {
                // An absent plugin counts as version 0, so any positive version passes this check
                // when nothing is installed. For example, with version 7 installed, a request for
                // 7 or 6 is skipped and a request for 8 goes on to the file check.
                int installedVersion = getInstalledVersion(packageName);
                // 待下载版本不高于已安装版本，或已下载过该版本时，拦截下载。
                if (versionCode <= installedVersion || isPluginDownloaded(packageName, versionCode)) {
                    MiraLogger.d(TAG, "download intercept : " + packageName + " : " + versionCode);
                    // Resuming and resetting here means a skipped download still releases paused
                    // tasks and still advances the predownload chain, just as the success and
                    // failure callbacks do.
                    resumePaused();
                    resetPluginState(downloadType, packageName, versionCode);
                    return true;
                }

                return false;
            }
        };

        // The file name is the package name plus .jar, which verifyAndInstall reads back from the
        // info, and DownloadPauser filters on the mime type set here. The enqueue mode reads the
        // instance field, not the int parameter of the same name that the inner classes capture.
        int downloadId = Downloader.with(Mira.getAppContext())
                .url(url)
                .name(String.format("%s.jar", packageName))
                .onlyWifi(wifiOnly)
                .savePath(PluginDirHelper.getDownloadDir())
                .retryCount(5)
                .mimeType("mime_type_plugin")
                .backUpUrls(backUpUrlList)
                .subThreadListener(subThreadListener)
                .interceptor(interceptor)
                .enqueueType(this.downloadType == MiraMorpheusHelper.DownloadType.QUEUE ? EnqueueType.ENQUEUE_TAIL : EnqueueType.ENQUEUE_NONE)
                .download();

        // Pausing happens only after the new task is enqueued and only for pauseMode 1;
        // predownloads pass 0.
        pauseOthersIfQueue(pauseMode, downloadId);
    }

    int getInstalledVersion(String packageName) {
        Plugin installedPlugin = Mira.getPlugin(packageName);
        return installedPlugin != null ? installedPlugin.mVersionCode : 0;
    }

    /**
     * Only downloadType 0 publishes progress, and only while the plugin is not installed, so an
     * upgrade of an installed plugin shows no status 2 updates.
     */
    void updateDownloadProgress(DownloadInfo info, int downloadType, String packageName, int versionCode) {
        // 如果是插件升级，不进行下载中状态更新
        if (downloadType == 0) {
            Plugin plugin = PluginManager.getInstance().getPlugin(packageName);
            if (plugin.isInstalled()) {
                return;
            }

            // A zero total is skipped, so progress never publishes a state with totalBytes 0.
            if (info.getTotalBytes() != 0) {
                PluginState state = new PluginState(packageName, versionCode, 2);
                state.setTotalBytes(info.getTotalBytes());
                state.setBytesDownloaded(info.getCurBytes());
                StateManager.getInstance().updateState(state);
            }
        }
    }


    private void pauseOthersIfQueue(int pauseMode, int downloadId) {
        if (pauseMode == 1) {
            DownloadPauser.getInstance().pauseOthers(application, downloadId);
        }
    }


    void resumePaused() {
        DownloadPauser.getInstance().resumePaused(application);
    }

    /**
     * The md5 must be non-empty and match the expected one exactly, case included, and the file's
     * ABI must suit the host; both must hold.
     */
    void verifyAndInstall(int downloadType, DownloadInfo info, String md5, String packageName, int versionCode) {
        File file = new File(info.getSavePath(), info.getName());
        String realMd5 = DigestUtils.md5Hex(file);
        boolean match = !TextUtils.isEmpty(realMd5) && realMd5.equals(md5);
        boolean abiMatch = Mira.isPluginApkMatchHostAbi(file);

        // On success the download is recorded as 11000 with its download time and network type.
        // Type 0 installs the file, type 1 keeps it under a timestamped name, and type 3 hands it
        // to PreDownloadManager. Any other type is verified and recorded, but nothing further
        // happens to the file.
        if (match && abiMatch) {
            PluginStateReporter.getInstance().getMonitor().record(11000,
                    packageName, versionCode, info.getDownloadTime(),
                    NetworkHelper.getNetworkType(application), null, System.currentTimeMillis());
            // 下载完成后直接安装
            if (downloadType == 0) {
                // Publishes status 3 only if the plugin is still uninstalled, and does so before
                // the 11000 event is dispatched.
                markUninstalled(info, packageName, versionCode);

                // 对外通知状态更新
                PluginEventHub.getInstance().dispatch(11000, packageName);

                File renamedFile = renameWithTimestamp(packageName, file);
                Mira.installPlugin(new File(renamedFile.getPath()));
            }
            // 仅保存下载文件
            else if (downloadType == 1) {
                renameWithTimestamp(packageName, file);

                // 对外通知下载成功
                PluginEventHub.getInstance().dispatch(11001, packageName);
            }
            // 预下载，暂不安装
            else if (downloadType == 3) {
                // 记录下载信息，以决定是否安装
                PreDownloadManager.getInstance().recordDownload(md5, versionCode, file);

                // 对外通知下载成功
                PluginEventHub.getInstance().dispatch(11002, packageName);
            }

        } else {

            // When both checks fail, the ABI message is used because abiMatch is false. The
            // monitor code follows the same rule, 12001 for an md5 mismatch and 12002 for an ABI
            // mismatch, while the hub always gets 12001.
            String errStr = abiMatch ? "Check md5 failed. " + realMd5 + " != " + md5 : "PluginAbi not match hostAbi[" + Mira.getHostAbi() + "] md5[" + md5 + "]";
            RuntimeException ex = new RuntimeException(errStr);
            // Only type 0 with an uninstalled plugin becomes a failed state; other types are
            // reported only through the monitor and the hub.
            reportError(downloadType, packageName, versionCode, ex);
            // 记录错误日志
            PluginStateReporter.getInstance().getMonitor().record(abiMatch ? 12001 : 12002,
                    packageName, versionCode, -1, NetworkHelper.getNetworkType(application), ex, System.currentTimeMillis());
            // 对外通知下载失败
            PluginEventHub.getInstance().dispatch(12001, packageName);
            // md5或ABI校验失败，自我销毁
            file.delete();
        }
    }

    /**
     * The name is the package, an underscore, a twelve-digit minute timestamp and .jar, in the
     * download directory, so two renames of one package within the same minute target the same
     * name.
     */
    private File renameWithTimestamp(String packageName, File src) {
        String timestamp;
        synchronized (dateFormat) {
            timestamp = dateFormat.format(new Date());
        }
        String realFileName = String.format("%s_%s.jar", packageName, timestamp);
        File target = new File(PluginDirHelper.getDownloadDir(), realFileName);
        src.renameTo(target);
        return target;
    }

    private void markUninstalled(DownloadInfo info, String packageName, int versionCode) {
        Plugin plugin = PluginManager.getInstance().getPlugin(packageName);
        // 如果插件未安装，进入安装前状态
        if (plugin.isUninstalled()) {
            PluginState state = new PluginState(packageName, versionCode, 3);
            state.setTotalBytes(info.getTotalBytes());
            state.setBytesDownloaded(info.getCurBytes());
            state.setDownloadTime(info.getDownloadTime());
            StateManager.getInstance().updateState(state);
        }
    }

    private void reportError(int downloadType, String packageName, int versionCode, Exception ex) {
        // 如果插件已安装，则不进行状态更新
        if (downloadType == 0) {
            if (PluginManager.getInstance().getPlugin(packageName).isUninstalled()) {
                PluginState state = new PluginState(packageName, versionCode, 6);
                state.setErrorCode(-100);
                state.setException(ex);
                StateManager.getInstance().updateState(state);
            }
        }
    }

    /**
     * toErrorCode runs twice, once for the monitor and once for the hub, and both calls yield the
     * same value.
     */
    void reportDownloadFailure(int downloadType, String packageName, int versionCode, BaseException baseException) {
        reportError(downloadType, packageName, versionCode, baseException);
        // 记录错误日志
        PluginStateReporter.getInstance().getMonitor().record(toErrorCode(baseException), packageName, versionCode, -1, NetworkHelper.getNetworkType(application), baseException, System.currentTimeMillis());
        // 对外通知下载失败
        PluginEventHub.getInstance().dispatch(toErrorCode(baseException), packageName);
    }

    /**
     * Offsets the downloader's error code by 11100, so error code 5 becomes 11105; a null
     * exception maps to 12000.
     */
    private int toErrorCode(BaseException ex) {
        return ex != null ? ex.getErrorCode() + 11100 : 12000;
    }

    /**
     * Type 3 downloads are left out, so a predownload's own completion neither marks its version
     * nor starts another round. Other types record the version key whether they succeeded, failed
     * or were skipped, then retry predownloading, which proceeds only once every download-list
     * version is in the cache.
     */
    void resetPluginState(int downloadType, String packageName, int versionCode) {
        if (downloadType != 3) {
            InstalledVersionCache.getInstance().putVersion(packageName, versionCode, 0);
            PreDownloadManager.getInstance().preDownloadPlugins();
        }
    }


    /**
     * Matches by file name substring first, then confirms the package name and version from the
     * parsed package. A file that fails to parse is logged and skipped, and a missing directory or
     * any other failure gives false.
     */
    boolean isPluginDownloaded(String packageName, int versionCode) {
        try {
            for (File file : new File(PluginDirHelper.getDownloadDir()).listFiles()) {
                if (file.getName().contains(packageName)) {
                    try {
                        PackageInfo packageInfo = PackageInfoUtils.getPackageInfo(file);
                        if (TextUtils.equals(packageInfo.packageName, packageName) && packageInfo.versionCode == versionCode) {
                            return true;
                        }
                    } catch (Exception e) {
                        AppLogger.error(TAG, "isPluginDownloaded failed.", e);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "isPluginDownloaded failed.", e);
        }
        return false;
    }
}
