package com.alvabex.android.foundation.download.download;

import android.content.Context;

/**
 * Holds the app's DownloadListener. The library counts as initialised once one is registered;
 * DownloadNotifier posts nothing before that.
 */
public class Initializer {

    private static volatile DownloadListener sListener;

    static void init(DownloadListener listener) {
        sListener = listener;
    }

    static DownloadListener getListener() {
        return sListener;
    }

    public static boolean isInitialized() {
        return sListener != null;
    }

    public static boolean shouldSetNotificationBackground(Context context) {
        DownloadListener listener = sListener;
        return listener != null && listener.hasSimilarTextColor(context);
    }
}
