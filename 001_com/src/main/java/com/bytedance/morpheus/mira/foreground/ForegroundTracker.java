/*
 * Counts started activities to tell when the app as a whole enters or leaves the foreground, and
 * passes that on to each ForegroundListener. init must run once, with any context, to register
 * with the Application; until then no callback arrives and isForeground stays false.
 * onActivityStarted raises the count and onActivityStopped lowers it. The start that takes the
 * count to one sends onForeground, the stop that brings it back to zero sends onBackground, and
 * every pause sends onPause.
 */
package com.bytedance.morpheus.mira.foreground;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells foreground from background by counting started activities. The lifecycle callbacks run
 * on the main thread.
 */
public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    private static volatile ForegroundTracker instance;

    /**
     * A copy-on-write list lets addListener run on any thread while a callback is iterating.
     */
    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    private boolean initialized;
    private int startedCount;
    /**
     * Volatile so isForeground can be read off the main thread.
     */
    private volatile boolean foreground;

    private ForegroundTracker() {
    }

    public static ForegroundTracker getInstance() {
        if (instance == null) {
            synchronized (ForegroundTracker.class) {
                if (instance == null) {
                    instance = new ForegroundTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Registers for activity lifecycle events once; later calls do nothing.
     */
    public synchronized void init(Context context) {
        if (initialized || context == null) {
            return;
        }
        // A context that is not itself an Application is replaced by its application context, and
        // the cast expects that to be an Application.
        Application application = context instanceof Application
                ? (Application) context
                : (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(this);
        initialized = true;
    }

    public void addListener(ForegroundListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public boolean isForeground() {
        return foreground;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // Switching from activity A to B: B starts (count 2) before A stops (count 1), so no
        // background and foreground pair is sent.
        if (startedCount == 1) {
            foreground = true;
            for (ForegroundListener listener : listeners) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Keeps the count from going below zero when a stop arrives for an activity that started
        // before init registered.
        if (startedCount > 0) {
            startedCount--;
        }
        // Checking foreground as well as the count means a further stop at zero cannot send
        // onBackground a second time.
        if (startedCount == 0 && foreground) {
            foreground = false;
            for (ForegroundListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ForegroundListener listener : listeners) {
            listener.onPause();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
