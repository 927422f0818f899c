/*
 * Relays every application activity callback to registered ActivityListener objects, and works out
 * foreground and background from a count of started activities. Each start raises the count and
 * each stop lowers it. The first start fires onForeground, and the stop that brings the count back
 * to zero fires onBackground. Each dispatch works on a copy of the listener list taken under its
 * lock.
 */
package com.bytedance.common.jato.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActivityLifecycleMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * Held weakly so this singleton does not keep the last resumed activity from being garbage
     * collected.
     */
    private WeakReference<Activity> currentActivity;
    /**
     * Set when an activity stops for a configuration change and cleared by the next start, so that
     * the stop and the restart together leave startedCount unchanged.
     */
    private boolean skipNextStart;
    private int startedCount;
    private volatile boolean foreground;
    private String tag = null;

    private final ArrayList<ActivityListener> listeners = new ArrayList<>();

    private static final class SingletonHolder {
        static final ActivityLifecycleMonitor INSTANCE = new ActivityLifecycleMonitor();
    }

    private ActivityLifecycleMonitor() {
    }

    public static ActivityLifecycleMonitor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Unregistering first means repeated calls do not add this monitor twice, which would double
     * every notification and every change to the start count.
     */
    public void register(Application application) {
        // safe to unregister before
        application.unregisterActivityLifecycleCallbacks(this);
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Object[] listeners = snapshotListeners();
        for (Object item : listeners) {
            ((ActivityListener) item).onCreated(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        Object[] listeners = snapshotListeners();
        for (Object item : listeners) {
            ((ActivityListener) item).onPaused(activity);
        }
    }

    private void notifyForeground(Activity activity) {
        Object[] listeners = snapshotListeners();
        for (Object item : listeners) {
            ((ActivityListener) item).onForeground(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.currentActivity = new WeakReference<>(activity);
        this.tag = null;
        Object[] listeners = snapshotListeners();
        for (Object item : listeners) {
            ((ActivityListener) item).onResumed(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        Object[] listeners = snapshotListeners();
        for (Object item : listeners) {
            ((ActivityListener) item).onStarted(activity);
        }
        // Listeners above are still told about the restart; only the counting is skipped. Example:
        // rotating the only activity gives a stop (flag set, count stays 1) and then a start (flag
        // cleared, count stays 1), so no background and foreground pair fires.
        if (skipNextStart) {
            skipNextStart = false;
            return;
        }
        startedCount++;
        if (startedCount == 1) {
            foreground = true;
            notifyForeground(activity);
        }
    }

    private void notifyBackground(Activity activity) {
        Object[] listeners = snapshotListeners();
        for (Object item : listeners) {
            ((ActivityListener) item).onBackground(activity);
        }
    }

    /**
     * Copies the list under the lock so that listeners run without holding it and the list can
     * change during dispatch; an empty list yields an empty array.
     */
    private Object[] snapshotListeners() {
        Object[] backup = null;
        synchronized (listeners) {
            if (listeners.size() > 0) {
                backup = listeners.toArray();
            }
        }
        return backup != null ? backup : new Object[0];
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // a configuration change restarts the activity; its next start is not counted
        if (activity.isChangingConfigurations()) {
            skipNextStart = true;
            return;
        }
        startedCount--;
        if (startedCount == 0) {
            foreground = false;
            notifyBackground(activity);
        }
    }
}
