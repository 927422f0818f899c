/* Stand-in for the outside SDK class com.bytedance.mira.event.PluginEventManager (tells event listeners of plugin events); only the members this project calls. This stand-in raises no plugin events, so a listener is never told. */
package com.bytedance.mira.event;

public class PluginEventManager {
    private static final PluginEventManager sInstance = new PluginEventManager();

    public static PluginEventManager getInstance() {
        return sInstance;
    }

    public void addPluginEventListener(PluginEventListener listener) {
    }
}
