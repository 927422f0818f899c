/* Stand-in for the outside SDK class com.bytedance.mira.event.PluginEventManager (keeps event listeners); only the members this project calls. */
package com.bytedance.mira.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

    /** Listeners recorded so far. */
    public List<PluginEventListener> getListeners() {
        return listeners;
    }
}
