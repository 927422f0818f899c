package com.alvabex.android.foundation.download.download;

import android.content.Context;

/**
 * The app's settings and environment for the download library, registered through
 * DownloadService.addListener.
 */
public interface DownloadListener {

    /**
     * Whether the in-app download manager may be used; enqueue refuses requests otherwise.
     */
    boolean isInsideDownloadEnabled();

    /**
     * Whether a finished download must have exactly the length the server announced.
     */
    boolean isDownloadCheckEnabled();

    /**
     * Whether downloads may be started from this context at all.
     */
    boolean isEnabledFor(Context context);

    /**
     * Root of the external storage; public directories are resolved under it.
     */
    String getSdCardPath();

    boolean isNetworkAvailable(Context context);

    boolean isExternalStorageWritable();

    /**
     * True when the system notification text colour is close to its background, so the custom
     * notification layout needs its own background colour.
     */
    boolean hasSimilarTextColor(Context context);

    /**
     * A service class of the app's own for the library. The app returns null; downloads run in
     * DownloadService's threads and notification intents go to DownloadHandlerService either way.
     */
    Class<?> getServiceClass();

    /**
     * Called with the base context of each component of the library as it is attached.
     */
    void onContextAttached(Context context);
}
