package com.alvabex.android.common.commonbase.hooks;

import com.alvabex.android.tv.hostbase.LifeCycleMonitor;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes an activity's lifecycle events on to the registered monitors, in registration order. A
 * monitor may unregister itself while an event is being passed on.
 */
public class LifeCycleDispatcher {
    private final CopyOnWriteArrayList<LifeCycleMonitor> monitors = new CopyOnWriteArrayList<>();

    public void registerLifeCycleMonitor(LifeCycleMonitor monitor) {
        if (monitor != null) {
            monitors.addIfAbsent(monitor);
        }
    }

    public void unregisterLifeCycleMonitor(LifeCycleMonitor monitor) {
        monitors.remove(monitor);
    }

    public void onCreate() {
        for (LifeCycleMonitor monitor : monitors) {
            monitor.onCreate();
        }
    }

    public void onStart() {
        for (LifeCycleMonitor monitor : monitors) {
            monitor.onStart();
        }
    }

    public void onResume() {
        for (LifeCycleMonitor monitor : monitors) {
            monitor.onResume();
        }
    }

    public void onPause() {
        for (LifeCycleMonitor monitor : monitors) {
            monitor.onPause();
        }
    }

    public void onStop() {
        for (LifeCycleMonitor monitor : monitors) {
            monitor.onStop();
        }
    }

    /**
     * The monitors stay registered; the activity and this dispatcher go away together.
     */
    public void onDestroy() {
        for (LifeCycleMonitor monitor : monitors) {
            monitor.onDestroy();
        }
    }
}
