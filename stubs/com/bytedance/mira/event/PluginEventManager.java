/* Stand-in for the outside SDK class com.bytedance.mira.event.PluginEventManager (tells event listeners of plugin events); only the members this project calls. */
package com.bytedance.mira.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The framework's event codes: 21000 a plugin installed, 22000 its install failed (with the
 * cause), 31000 a plugin loaded, 32000 its load failed.
 */
public class PluginEventManager {
    private static final PluginEventManager sInstance = new PluginEventManager();

    private final List<PluginEventListener> listeners = new CopyOnWriteArrayList<>();

    public static PluginEventManager getInstance() {
        return sInstance;
    }

    public void addPluginEventListener(PluginEventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Tells the listeners on the calling thread; the time is now, the network type unknown (-1). */
    public void onEvent(int event, String packageName, int versionCode, Throwable throwable) {
        for (PluginEventListener listener : listeners) {
            listener.onPluginEvent(event, packageName, versionCode, System.currentTimeMillis(), throwable, -1);
        }
    }
}
