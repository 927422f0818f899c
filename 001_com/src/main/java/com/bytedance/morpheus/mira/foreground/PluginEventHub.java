package com.bytedance.morpheus.mira.foreground;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the listeners added through MiraMorpheusHelper and passes plugin events on to them.
 */
public class PluginEventHub {

    private static volatile PluginEventHub instance;

    public final List<PluginDownloadListener> downloadListeners = new CopyOnWriteArrayList<>();
    public final List<PluginStateListener> stateListeners = new CopyOnWriteArrayList<>();

    private PluginEventHub() {
    }

    public static PluginEventHub getInstance() {
        if (instance == null) {
            synchronized (PluginEventHub.class) {
                if (instance == null) {
                    instance = new PluginEventHub();
                }
            }
        }
        return instance;
    }

    /**
     * Runs on the thread that raised the event.
     */
    public void dispatch(int event, String packageName) {
        for (PluginStateListener listener : stateListeners) {
            listener.onPluginEvent(packageName, event);
        }
    }
}
