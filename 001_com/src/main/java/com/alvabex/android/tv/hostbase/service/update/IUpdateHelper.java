package com.alvabex.android.tv.hostbase.service.update;

import android.app.Activity;

import java.io.File;

/**
 * The app update: version check, pre-download and the update dialog.
 */
public interface IUpdateHelper {
    int getVersionCode();

    String getLastVersion();

    boolean isCurrentVersionOut();

    boolean needPreDownload();

    int getPreDownloadDelayDays();

    long getPreDownloadDelaySecond();

    boolean isForceUpdate();

    /**
     * In seconds.
     */
    int getLatency();

    File getUpdateReadyApk();

    void startCheckUpdate();

    void startPreDownload();

    void onExit();

    void showUpdateAvailDialog(Activity activity, boolean autoUpdate);

    /**
     * Told when a version check has refreshed the version info.
     */
    interface OnVersionRefreshListener {
        void onVersionRefreshed();
    }
}
