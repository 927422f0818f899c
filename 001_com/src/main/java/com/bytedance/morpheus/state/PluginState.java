/*
 * Mutable value object describing one plugin's status, version, download progress, error code,
 * resolution intent and exception. StateManager keeps one instance per package and overwrites its
 * fields from newer instances, so a reference held by a listener reflects later updates. The
 * status values set in this code are 1 through 6, failures set errorCode to -100, and the numeric
 * fields start at 0.
 */
package com.bytedance.morpheus.state;

import android.app.PendingIntent;

public class PluginState {

    /**
     * StateManager stores the object under this key, and with no setter it stays fixed from
     * construction on.
     */
    private String packageName;
    private int versionCode;
    private int status = 0;

    private long totalBytes;
    private long bytesDownloaded;
    /**
     * Set only through setDownloadTime and read only by toString, because StateManager's field
     * copy does not carry it over.
     */
    private long downloadTime = 0;
    private int errorCode = 0;
    private PendingIntent resolutionIntent;

    private Exception exception;

    public PluginState(String packageName, int versionCode, int status) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.status = status;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public void setBytesDownloaded(long bytesDownloaded) {
        this.bytesDownloaded = bytesDownloaded;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public PendingIntent getResolutionIntent() {
        return resolutionIntent;
    }

    public void setResolutionIntent(PendingIntent resolutionIntent) {
        this.resolutionIntent = resolutionIntent;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        // The output labels the object MorpheusState and labels totalBytes as
        // totalBytesToDownload.
        return "MorpheusState{" +
                "packageName='" + packageName + '\'' +
                ", versionCode=" + versionCode +
                ", status=" + status +
                ", totalBytesToDownload=" + totalBytes +
                ", bytesDownloaded=" + bytesDownloaded +
                ", downloadTime=" + downloadTime +
                ", errorCode=" + errorCode +
                ", resolutionIntent=" + resolutionIntent +
                ", exception=" + exception +
                '}';
    }
}
