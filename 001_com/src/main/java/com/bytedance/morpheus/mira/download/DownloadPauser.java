/*
 * Pauses every other running plugin download so that one download proceeds alone, remembers which
 * ids it paused, and later resumes them all. Both methods are synchronized on the singleton, so a
 * pause and a resume never interleave.
 */
package com.bytedance.morpheus.mira.download;

import android.content.Context;

import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

public class DownloadPauser {

    private static volatile DownloadPauser instance;

    private List<Integer> pausedIds = new ArrayList<>();

    private DownloadPauser() {

    }

    public static DownloadPauser getInstance() {
        if (instance == null) {
            synchronized (InstalledVersionCache.class) {
                if (instance == null) {
                    instance = new DownloadPauser();
                }
            }
        }
        return instance;
    }

    public synchronized void pauseOthers(Context context, int id) {
        Downloader downloader = Downloader.getInstance(context);
        // Only tasks with the plugin mime type are considered, which is the type PluginDownloader
        // sets on each download.
        List<DownloadInfo> infos = downloader.getDownloadingDownloadInfosWithMimeType("mime_type_plugin");

        for (DownloadInfo info : infos) {
            if (info.getId() != id) {
                Downloader.getInstance(context.getApplicationContext()).pause(info.getId());
                pausedIds.add(info.getId());
            }
        }
    }

    public synchronized void resumePaused(Context context) {
        for (Integer id : pausedIds) {
            Downloader.getInstance(context.getApplicationContext()).resume(id);
        }
        // Clearing after the loop means an id paused twice before a resume is listed twice and
        // resumed twice, then forgotten.
        pausedIds.clear();
    }
}
