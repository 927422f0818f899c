/*
 * Builds and posts one status-bar notification per download, keyed by a tag of the form type:id,
 * and reports progress to Dispatcher listeners registered per download id. notifyDownloads takes
 * the current collection of downloads and gives each one a tag with buildTag. It then posts or
 * updates a notification for each tag and cancels the tags that earlier passes showed but this
 * pass no longer produces. updateProgress stores per-download speeds, which the next pass reads to
 * compute the remaining-time text. Posted tags are kept in activeTags under sLock and saved as a
 * "|"-joined string through MiscConfigStore. They are reloaded on a background task when the
 * singleton is built.
 */
package com.alvabex.android.foundation.download.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;
import com.alvabex.android.foundation.download.download.container.DownloadStatusRules;
import com.alvabex.android.foundation.download.download.container.SpeedTracker;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadNotifier {

    /**
     * Lock for activeTags; every read or change of activeTags in this class happens inside it,
     * including the save and load of the persisted tag string.
     */
    static final Object sLock = new Object();

    /**
     * One channel id is shared by the channel created on API 26+ and by every builder below.
     */
    private static final String CHANNEL_ID = "download";

    private final Context appContext;
    private final NotificationManager notificationManager;

    private static DownloadNotifier sInstance;
    /**
     * Per download id, a weak-keyed map used as a set of dispatchers, so a dispatcher can be
     * garbage collected without being removed from here.
     */
    private Map<Long, WeakHashMap<Dispatcher, Boolean>> observers = new ConcurrentHashMap<>();
    /**
     * Per download id, a string whose first "##"-separated field isBindApp compares against
     * "bind_app"; getBindName returns it unchanged.
     */
    private Map<Long, String> appNames = new ConcurrentHashMap<>();
    /**
     * One DownloadProgress per id, overwritten in place by notifyListeners, so listeners receive
     * the same object on every update of that download.
     */
    private Map<Long, DownloadProgress> progressStates = new ConcurrentHashMap<>();
    /**
     * Tags currently shown; kept in step with the saved "notifs_string" preference.
     */
    final Set<String> activeTags = new HashSet<>();
    /**
     * First post time per tag, so a notification's timestamp stays fixed across updates; also the
     * lock object for a whole notifyDownloads pass.
     */
    private final HashMap<String, Long> startTimes = new HashMap<>();
    /**
     * Last reported speed per download id; timeTracker holds the elapsedRealtime of that report,
     * and both are changed together under this object's lock.
     */
    private final SpeedTracker speedTracker = new SpeedTracker();
    private final SpeedTracker timeTracker = new SpeedTracker();

    /**
     * Returns the raw appNames entry, or null when the id has no entry.
     */
    public String getBindName(long downloadId) {
        if (null != appNames) {
            return appNames.get(downloadId);
        }
        return null;
    }

    private DownloadNotifier(Context appContext) {
        // Keeps only the application context, since this object lives as long as the process.
        this.appContext = appContext.getApplicationContext();
        this.notificationManager = (NotificationManager) this.appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Starts the background reload of saved tags into activeTags; it does nothing while
        // MiscConfigStore has no name set.
        loadFromMiscConfig();
        // From API 26 a notification without a channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    this.appContext.getString(R.string.download_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Lazily created singleton; synchronized so concurrent first calls build one instance, and
     * later calls ignore their context argument.
     */
    public synchronized static DownloadNotifier getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadNotifier(context);
        }
        return sInstance;
    }

    /**
     * Cancels every tracked tag with notification id 0, which matches the id used by notify, and
     * empties the set. startTimes is left as it is, so a later repost keeps its original
     * timestamp.
     */
    public void cancelAll() {
        synchronized(sLock) {
            for (Iterator<String> iterator = activeTags.iterator(); iterator.hasNext();) {
                String tag = iterator.next();
                notificationManager.cancel(tag,0);
                iterator.remove();
            }
        }
    }

    /**
     * A zero speed removes both entries instead of storing zero, so the tracker only holds
     * downloads that are moving.
     */
    public void updateProgress(long id, long speed) {
        synchronized(speedTracker) {
            if (speed != 0) {
                speedTracker.put(id, speed);
                timeTracker.put(id, SystemClock.elapsedRealtime());
            } else {
                speedTracker.delete(id);
                timeTracker.delete(id);
            }
        }
    }

    /**
     * The whole pass runs under the startTimes lock, so two passes cannot interleave and
     * startTimes, a plain HashMap, is only used inside it. Before Initializer reports ready,
     * nothing is posted or cancelled.
     */
    public void notifyDownloads(Collection<DownloadInfo> downloads){
        synchronized (startTimes) {
            if (!Initializer.isInitialized()) {
                return;
            }

            showNotifications(downloads);
        }
    }

    private void showNotifications(Collection<DownloadInfo> downloads) {
        final Resources res = appContext.getResources();
        // Tags contain the download id, so only two entries with the same id collide, and the
        // later one wins.
        final Map<String, DownloadInfo> tagsToDownloads = new HashMap<String,DownloadInfo>();
        for (DownloadInfo info : downloads) {
            final String tag = buildTag(info);
            if (tag != null) {
                tagsToDownloads.put(tag, info);
            } else {
                // Downloads without a tag get no notification, but completed ones still report
                // position 3 to listeners.
                if (DownloadStatusRules.INSTANCE.isStatusCompleted(info.instance)) {
                    notifyListeners(info, 3, 0L);
                }
            }
        }

        Iterator<String> tagIterator = tagsToDownloads.keySet().iterator();
        while(tagIterator.hasNext()) {
            String tag = tagIterator.next();
            int type = getTagType(tag);

            final DownloadInfo download = tagsToDownloads.get(tag);
            int icon = 0;
            Uri contentUri;

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID);

            long when;
            // The first pass that sees a tag records the current time; later passes reuse it.
            if (startTimes.containsKey(tag)) {
                when = startTimes.get(tag);
            } else {
                when = System.currentTimeMillis();
                startTimes.put(tag, when);
            }

            // Types 2 and 3 notify listeners here; type 1 does so further down, once its speed is
            // known.
            if (type == 1) {
                icon = android.R.drawable.stat_sys_download;
            } else if (type == 2) {
                notifyListeners(download, 2, 0L);
                icon = android.R.drawable.stat_sys_warning;
            } else if (type == 3) {
                notifyListeners(download, 3, 0L);
                icon = android.R.drawable.stat_sys_download_done;
            }

            // Tapping a running or stopped notification sends DOWNLOAD_DELETE to
            // DownloadHandlerService; running ones are ongoing so they cannot be swiped away,
            // while stopped ones auto-cancel.
            if (type == 1 || type == 2) {
                contentUri = ContentUris.withAppendedId(DownloadStatusRules.INSTANCE.contentUri, download.id);
                Intent intent = new Intent("android.ss.intent.action.DOWNLOAD_DELETE",
                        contentUri, appContext, DownloadHandlerService.class);
                builder.setContentIntent(PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                if (type == 1) {
                    builder.setOngoing(true);
                } else {
                    builder.setAutoCancel(true);
                }
            } else if (type == 3) {
                contentUri = ContentUris.withAppendedId(DownloadStatusRules.INSTANCE.contentUri, download.id);
                builder.setAutoCancel(true);

                String action;
                // A finished notification for an error or a download waiting for network sends
                // DOWNLOAD_DELETE on tap; any other finished one sends DOWNLOAD_OPEN. Swiping it
                // away sends DOWNLOAD_HIDE.
                if (DownloadStatusRules.INSTANCE.isStatusError(download.instance) || isWaitingForNetwork(download)) {
                    action = "android.ss.intent.action.DOWNLOAD_DELETE";
                } else {
                    action = "android.ss.intent.action.DOWNLOAD_OPEN";
                }
                final Intent intent = new Intent(action, contentUri, appContext, DownloadHandlerService.class);
                intent.putExtra("extra_click_download_ids", download.id);
                builder.setContentIntent(PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                final Intent hideIntent = new Intent("android.ss.intent.action.DOWNLOAD_HIDE", contentUri,
                        appContext, DownloadHandlerService.class);
                builder.setDeleteIntent(PendingIntent.getService(appContext, 0, hideIntent, 0));
            }

            // Intent for the custom layout's right button; it carries both the id and the tag so
            // the handler can tell which notification was pressed.
            contentUri = ContentUris.withAppendedId(DownloadStatusRules.INSTANCE.contentUri, download.id);
            final Intent intent = new Intent("android.ss.intent.action.DOWNLOAD_CLICK", contentUri,
                    appContext, DownloadHandlerService.class);
            intent.putExtra("extra_click_download_ids", download.id);
            intent.putExtra("extra_notification_tag", tag);

            int percent = 0;
            CharSequence percentText = null;
            CharSequence remainingText = null;

            long totalBytes = 0;
            long currentBytes = 0;
            long speed  = 0;

            // Percent and remaining time apply only to running downloads with a known total (not
            // -1). Example: 250 of 1000 bytes gives 25%. At a speed of 250, (1000 - 250) * 1000 /
            // 250 = 3000, which formatRemaining reads as milliseconds, giving 3 seconds. When the
            // total is unknown, percent stays 0, speed stays 0 and there is no remaining text.
            if (type == 1) {
                synchronized(speedTracker) {
                    if (download.totalBytes != -1) {
                        currentBytes = currentBytes + download.currentBytes;
                        totalBytes = totalBytes + download.totalBytes;
                        speed = speed + speedTracker.get(download.id);
                    }
                }
                if (totalBytes > 0) {
                    percent = (int) ((currentBytes * 100) / totalBytes);
                    percentText = res.getString(R.string.download_percent, percent);
                    if (speed > 0) {
                        remainingText = res.getString(R.string.download_remaining,
                                formatRemaining(res, ((totalBytes - currentBytes) * 1000) / speed));
                    }
                }
                // Listeners get the same speed used for the remaining time, which is 0 when the
                // total is unknown.
                notifyListeners(download, 1, speed);
            }

            builder.setWhen(when);
            builder.setSmallIcon(icon);
            Notification notif = null;
            // API 8 and below use the builder's standard text fields; newer versions use the
            // custom notif_layout RemoteViews. On this path a stopped download replaces the
            // percent text with the need-Wi-Fi text.
            if (Build.VERSION.SDK_INT <= 8) {
                builder.setContentTitle(getTitle(res, download));
                builder.setContentText(percentText);
                if (type == 1) {
                    if (!TextUtils.isEmpty(download.contentInfo)) {
                        builder.setContentInfo(download.contentInfo);
                    } else {
                        builder.setContentInfo(remainingText);
                    }
                    builder.setProgress(100, percent, false);
                } else if (type == 2) {
                    builder.setContentText(res.getString(R.string.notification_need_wifi_for_size));
                } else if (type == 3) {
                    // The waiting-for-network check comes first, so a download that is waiting
                    // shows that text even when its status also counts as an error.
                    if (DownloadStatusRules.INSTANCE.isStatusError(download.instance) || isWaitingForNetwork(download)) {
                        if (isWaitingForNetwork(download)) {
                            builder.setContentText(res.getText(R.string.notification_download_waiting_network));
                        } else {
                            builder.setContentText(res.getText(R.string.notification_download_failed));
                        }
                    } else if (DownloadStatusRules.INSTANCE.isStatusSuccess(download.instance)) {
                        // For a successful download, the text depends on whether BaseMonitor
                        // reports the download's package as installed.
                        boolean isBindApp = BaseMonitor.isAppInstalled(appContext, download.packageName);
                        if (isBindApp) {
                            builder.setContentText(res.getText(R.string.notification_click_install));
                        } else {
                            builder.setContentText(res.getText(R.string.notification_click_open));
                        }
                    }
                }
                // If build throws, notif stays null and nothing is posted, but the tag is still
                // recorded in activeTags below.
                try {
                    notif = builder.build();
                } catch (Throwable th) {
                }
            } else {
                final RemoteViews notifLayout = new RemoteViews(appContext.getPackageName(),
                        R.layout.notif_layout);
                // The background colour is set only above API 20 and when Initializer asks for it;
                // any failure leaves the layout's default.
                if (Build.VERSION.SDK_INT > 20) {
                    try {
                        if (Initializer.shouldSetNotificationBackground(appContext)) {
                            notifLayout.setInt(R.id.root_container, "setBackgroundColor", appContext.getResources().getColor(R.color.root_container_bg));
                        }
                    } catch (Throwable t) {

                    }
                }
                // The progress bar is set for every type, but only running downloads leave it
                // visible.
                notifLayout.setProgressBar(R.id.progress, 100, percent, false);
                notifLayout.setImageViewResource(R.id.image, icon);

                // Pressing the right button sends the DOWNLOAD_CLICK intent built above.
                notifLayout.setOnClickPendingIntent(R.id.right_icon,
                        PendingIntent.getService(appContext, 0, intent, 134217728));

                notifLayout.setTextViewText(R.id.title, getTitle(res, download));
                String title = "";
                String status = "";
                String rightButton = "";
                // Running shows the progress bar and current/total bytes with a pause label. The
                // right button shows only on API 11+ and when the download is not a bind_app one.
                if (type == 1) {
                    status = StringUtils.bytesToHuman(download.currentBytes) + "/"
                            + StringUtils.bytesToHuman(download.totalBytes);
                    title = appContext.getResources().getString(R.string.notification_app_is_downloading);
                    rightButton = appContext.getResources()
                            .getString(R.string.notification_pause);
                    notifLayout.setViewVisibility(R.id.progress, View.VISIBLE);
                    notifLayout.setViewVisibility(R.id.ly_right, View.GONE);
                    notifLayout.setViewVisibility(R.id.fail_ly_right, View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= 11 && !isBindApp(download.id))
                        notifLayout.setViewVisibility(R.id.right_icon, View.VISIBLE);
                    else
                        notifLayout.setViewVisibility(R.id.right_icon, View.GONE);
                } else if (type == 2) {
                    status = StringUtils.bytesToHuman(download.currentBytes) + "/"
                            + StringUtils.bytesToHuman(download.totalBytes);
                    title = appContext.getResources().getString(R.string.notification_pause);
                    rightButton = appContext.getResources().getString(
                            R.string.notification_goon);
                    notifLayout.setViewVisibility(R.id.progress, View.GONE);
                    notifLayout.setViewVisibility(R.id.ly_right, View.GONE);
                    notifLayout.setViewVisibility(R.id.fail_ly_right, View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= 11 && !isBindApp(download.id))
                        notifLayout.setViewVisibility(R.id.right_icon, View.VISIBLE);
                    else
                        notifLayout.setViewVisibility(R.id.right_icon, View.GONE);
                } else if (type == 3) {
                    // Finished downloads swap to the ly_right group. Error or waiting hides the
                    // success status and offers retry; success shows the total size and offers
                    // remove.
                    if (DownloadStatusRules.INSTANCE.isStatusError(download.instance) || isWaitingForNetwork(download)) {
                        notifLayout.setViewVisibility(R.id.success_status, View.GONE);
                        if (isWaitingForNetwork(download))
                            title = appContext.getResources().getString(R.string.notification_download_waiting_network);
                        else
                            title = appContext.getResources().getString(R.string.notification_download_failed);
                        rightButton = appContext.getResources().getString(R.string.notification_retry);
                    } else if (DownloadStatusRules.INSTANCE.isStatusSuccess(download.instance)) {
                        status = StringUtils.bytesToHuman(download.totalBytes);
                        boolean isAppInstalled2 = BaseMonitor.isAppInstalled(appContext, download.packageName);
                        if (isAppInstalled2)
                            title = appContext.getResources().getString(R.string.notification_click_install);
                        else
                            title = appContext.getResources().getString(R.string.notification_click_open);
                        rightButton = appContext.getResources().getString(R.string.notification_remove);
                    }

                    notifLayout.setViewVisibility(R.id.progress, View.GONE);
                    notifLayout.setViewVisibility(R.id.ly_right, View.VISIBLE);
                    notifLayout.setViewVisibility(R.id.fail_ly_right, View.GONE);
                    notifLayout.setViewVisibility(R.id.right_icon, View.GONE);
                }

                // Status and title go to both the failed and the success views; the visibility set
                // above decides which group the user sees.
                notifLayout.setTextViewText(R.id.status, status);
                notifLayout.setTextViewText(R.id.failed_status, title);
                notifLayout.setTextViewText(R.id.success_status, status);
                notifLayout.setTextViewText(R.id.success_title, title);
                notifLayout.setTextViewText(R.id.right_icon, rightButton);

                try {
                    notif = builder.build();

                    // The custom layout replaces the content view the builder produced.
                    notif.contentView = notifLayout;
                } catch (Throwable th) {

                }
            }

            // The preferences are rewritten only when a tag is newly added, so repeated progress
            // updates for the same tag do not save again.
            synchronized(sLock) {
                if (!activeTags.contains(tag)) {
                    activeTags.add(tag);
                    saveToMiscConfig();
                }
            }
            if(notif != null) {
                try{
                    notificationManager.notify(tag, 0, notif);
                } catch(Throwable th) {

                }
            }
        }

        // Any tag seen in an earlier pass but missing from this one is cancelled and dropped from
        // activeTags and startTimes. Tags that are only in activeTags, such as ones reloaded from
        // preferences, are not touched here.
        Iterator<String> iterator = startTimes.keySet().iterator();
        while (iterator.hasNext()) {
            String tag = iterator.next();
            if (!tagsToDownloads.containsKey(tag)) {
                notificationManager.cancel(tag, 0);
                synchronized(sLock) {
                    if (activeTags.contains(tag)) {
                        activeTags.remove(tag);
                        saveToMiscConfig();
                    }
                }
                iterator.remove();
            }
        }
    }

    /**
     * A null or empty tag is ignored.
     */
    public void cancelNotification(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            notificationManager.cancel(tag, 0);
            synchronized (sLock) {
                if (activeTags.contains(tag)) {
                    activeTags.remove(tag);
                    saveToMiscConfig();
                }
            }
        }
    }

    /**
     * Only for a download that is deleted and bound to an app: it sets status 490 and reports
     * position 3 to listeners.
     */
    public void onBindFailed(DownloadInfo download) {
        if (download.deleted && isBindApp(download.id)) {
            download.instance = 490;
            notifyListeners(download, 3, 0L);
        }
    }

    /**
     * Example: "bind_app##Foo" gives true, while "Foo##bind_app" or a missing entry gives false.
     */
    public boolean isBindApp(long id) {
        String appNameString = appNames.get(id);
        if (StringUtils.isEmpty(appNameString)) {
            return false;
        }
        String[] values = appNameString.split("##");
        return values != null && values.length > 0 ? "bind_app"
                .equals(values[0]) : false;
    }

    /**
     * Nothing happens unless an observer map exists for the id. The position values 1, 2 and 3
     * match the tag types, and any throw from a dispatcher is caught so the notification pass
     * continues.
     */
    private void notifyListeners(DownloadInfo download, int position, long speed) {
        if (observers.get(download.id) != null) {
            Map<Dispatcher, Boolean> listenerMap =
                    observers.get(download.id);
            DownloadProgress dp = progressStates.get(download.id);
            if (dp == null) {
                dp = new DownloadProgress();
                progressStates.put(download.id, dp);
            }
            dp.id = download.id;
            // Listeners receive the status as translated by DownloadService, not the raw instance
            // value.
            dp.status = DownloadService.translateStatus(download.instance);
            dp.totalBytes = download.totalBytes;
            dp.currentBytes = download.currentBytes;
            dp.packageName = download.packageName;

            try{
                if (listenerMap != null && !listenerMap.isEmpty()) {
                    Iterator<Dispatcher> dpIter = listenerMap.keySet().iterator();
                    while (dpIter.hasNext()) {
                        Dispatcher dispatcher = dpIter.next();
                        if (dispatcher != null) {
                            dispatcher.onDownloadUpdate(dp, position, download.totalBytes, download.currentBytes, speed);
                        }
                    }
                }
            }catch (Throwable t){

            }
        }
    }

    /**
     * Falls back to a generic title when the download has none.
     */
    private static CharSequence getTitle(final Resources res, final DownloadInfo download) {
        CharSequence title;
        if (!TextUtils.isEmpty(download.title)) {
            title = download.title;
        } else {
            title = res.getString(R.string.download_unknown_title);
        }
        return title;
    }

    public void logSpeeds() {
        synchronized(speedTracker) {
            int pos = 0;
            final StringBuilder speedReport = new StringBuilder();
            while (pos < speedTracker.size()) {
                final long downloadID = speedTracker.keyAt(pos);
                final long elapsTime = SystemClock.elapsedRealtime() - timeTracker.get(downloadID);
                final long speed = speedTracker.valueAt(pos);
                speedReport.append("Download ").append(downloadID).append(" speed ").append(speed)
                        .append("bps, ").append(elapsTime).append("ms ago").append('\n');
                pos++;
            }
        }
    }

    // Tags have the form "<type>:<download id>"; type 1 is running, 2 is stopped, 3 is finished or waiting.
    static String buildTag(final DownloadInfo download) {
        // Stopped statuses (193–196) are checked before running (192), and then waiting or
        // completed. Example: id 42 with status 193 and visibility 1 gives "2:42".
        if (isBindAppStopped(download)) {
            return 2 + ":" + download.id;
        } else if (isPendingBindApp(download)) {
            return 1 + ":" + download.id;
        } else if (isWaitingForNetwork(download) || isCompletedVisible(download)) {
            return 3 + ":" + download.id;
        } else {
            return null;
        }
    }

    /**
     * Only the finished tag (type 3) is cancelled; running and stopped tags are left to the next
     * notifyDownloads pass.
     */
    void cancelByStatus(long downloadId, int status, int visibility) {
        if (isCompletedStatus(status, visibility)) {
            cancelNotification(3 + ":" + downloadId);
        }
    }

    /**
     * Waiting for network means status 199 or 198 with a visibility that shows on completion.
     */
    static boolean isWaitingForNetwork(DownloadInfo download) {
        return isPausedStatus(download.instance, download.visibility);
    }

    static boolean isPausedStatus(final int status, final int visibility) {
        return (status == 199 || status == 198)
                && isNotifyOnCompletion(visibility);
    }

    /**
     * Reads the number before the colon, so "3:42" gives 3; every tag from buildTag contains a
     * colon.
     */
    private static int getTagType(String tag) {
        return Integer.parseInt(tag.substring(0, tag.indexOf(':')));
    }

    static boolean isCompletedStatus(final int status, final int visibility) {
        return DownloadStatusRules.INSTANCE.isStatusCompleted(status) && isNotifyOnCompletion(visibility);
    }

    /**
     * A running notification needs status 192 and a visibility that shows while running (0 or 1).
     */
    private static boolean isPendingBindApp(final DownloadInfo download) {
        return download.instance == 192
                && isNotifyWhileRunning(download.visibility);
    }

    private static boolean isBindAppStopped(final DownloadInfo download) {
        return (download.instance == 196 || download.instance == 193
                || download.instance == 194
                || download.instance == 195)
                && isNotifyWhileRunning(download.visibility);
    }

    private static boolean isCompletedVisible(final DownloadInfo download) {
        return isCompletedStatus(download.instance, download.visibility);
    }

    /**
     * Rounds to the nearest unit by adding half a unit before dividing. For 5,400,000 ms,
     * (5,400,000 + 1,800,000) / 3,600,000 = 2 hours. For 59,500 ms, which is under a minute,
     * (59,500 + 500) / 1000 = 60 seconds.
     */
    public static CharSequence formatRemaining(final Resources res, long timeRemaining) {
        if (timeRemaining >= DateUtils.HOUR_IN_MILLIS) {
            return res.getString(R.string.remaining_hours, (int)
                    ((timeRemaining + (DateUtils.HOUR_IN_MILLIS / 2))
                            / DateUtils.HOUR_IN_MILLIS));
        } else if (timeRemaining >= DateUtils.MINUTE_IN_MILLIS) {
            return res.getString(R.string.remaining_minutes, (int)
                    ((timeRemaining + (DateUtils.MINUTE_IN_MILLIS / 2))
                            / DateUtils.MINUTE_IN_MILLIS));
        } else {
            return res.getString(R.string.remaining_seconds, (int)
                    ((timeRemaining + (DateUtils.SECOND_IN_MILLIS / 2))
                            / DateUtils.SECOND_IN_MILLIS));
        }
    }



    /**
     * Changes the stored visibility only for completed or paused statuses that show on completion,
     * writing through DownloadProvider on this download's content URI.
     */
    void updateVisibility(Context context, long downloadId, int status,int visibility) {
        if (isCompletedStatus(status, visibility) || isPausedStatus(status, visibility)) {
            final ContentValues values = new ContentValues();
            values.put("visibility", 200);
            values.put("visibility", 0);
            final Uri contentUri =
                    ContentUris.withAppendedId(DownloadStatusRules.INSTANCE.contentUri,
                            downloadId);
            DownloadProvider.getInstance(context).update(contentUri, values, null, null);
        }
    }

    /**
     * Reads status and visibility for one download, then updates visibility and cancels its
     * finished notification. A missing row or a failed read returns without changes, and the
     * cursor is closed in finally on every path.
     */
    public void refresh(Context context, long downloadId) {
        final Uri contentUri =
                ContentUris.withAppendedId(DownloadStatusRules.INSTANCE.contentUri,
                        downloadId);
        Cursor cursor =
                DownloadProvider.getInstance(context).query(contentUri, null,
                        null, null,
                        null);
        int status;
        int visibility;
        try {
            if (cursor.moveToFirst()) {
                status = getInt(cursor, "status");
                visibility = getInt(cursor, "visibility");
            } else {
                String message = "Missing details for download " + downloadId;
                return;
            }
        } catch (Exception localException) {
            return;
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            } catch (Exception localException1) {
            }
        }
        // Both calls use the values read before the visibility update.
        updateVisibility(context, downloadId, status, visibility);
        cancelByStatus(downloadId, status, visibility);
    }

    /**
     * Throws if the column is absent; refresh catches that and returns.
     */
    public static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Joins the tags with "|", for example {"1:5","3:7"} gives "1:5|3:7" in HashSet order. It then
     * hands the string to MiscConfigStore, which writes "notifs_string" on a background task.
     */
    private void saveToMiscConfig(){
        final Collection<String> copyActiveNotify = activeTags;
        if(copyActiveNotify != null){
            try {
                final StringBuilder sb = new StringBuilder();
                synchronized (sLock) {
                    int count = 0;
                    for (String nitify : copyActiveNotify) {
                        if (count != copyActiveNotify.size() - 1) {
                            sb.append(nitify).append("|");
                        } else {
                            sb.append(nitify);
                        }
                        count++;
                    }
                }
                final String seportStr = sb.toString();

                MiscConfigStore.saveMiscConfig(appContext, new MiscConfigStore.PrefsWriter() {

                    @Override

                    public void write(SharedPreferences.Editor editor) {
                        if (Logger.debug()) {
                            Logger.d("DownloadNotifier saveToMiscConfig", seportStr);
                        }
                        editor.putString("notifs_string", seportStr);
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    private void loadFromMiscConfig() {
        try {
            MiscConfigStore.loadMiscConfig(appContext, new MiscConfigStore.PrefsReader() {
                @Override
                public void read(SharedPreferences preferences) {
                    String notifyString = preferences.getString("notifs_string", "");
                    if(Logger.debug()) {
                        Logger.d("DownloadNotifier loadFromMiscConfig", notifyString);
                    }
                    // A stored empty string splits into one empty part, which is skipped, so
                    // activeTags gains nothing.
                    String[] array = notifyString.split("\\|");
                    if(array != null) {
                        synchronized (sLock) {
                            for (int i = 0; i < array.length; i++) {
                                if (!TextUtils.isEmpty(array[i])) {
                                    activeTags.add(array[i]);
                                }
                            }
                        }
                    }
                }
            });
        }catch (Exception e){

        }
    }

    // Visibility values that show a notification once the download has completed.
    static boolean isNotifyOnCompletion(int visibility) {
        // Visibility 1 shows both while running and on completion; 3 shows only on completion.
        return visibility == 1 || visibility == 3;
    }

    // Visibility values that show a notification while the download is running.
    static boolean isNotifyWhileRunning(int visibility) {
        // Visibility 0 shows only while running.
        return visibility == 1 || visibility == 0;
    }
}
