package com.bytedance.morpheus.mira.foreground;

/**
 * App-level visibility changes seen by ForegroundTracker.
 */
public interface ForegroundListener {

    /**
     * The first activity of the app has started.
     */
    void onForeground();

    /**
     * The last started activity has stopped.
     */
    void onBackground();

    /**
     * An activity has paused.
     */
    void onPause();
}
