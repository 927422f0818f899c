package com.alvabex.android.tv.hostbase;

/**
 * Registered through ILifeCycleProvider; told of the provider's lifecycle events.
 */
public interface LifeCycleMonitor {
    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
