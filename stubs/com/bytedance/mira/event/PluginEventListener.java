/* Stand-in for the outside SDK interface com.bytedance.mira.event.PluginEventListener (plugin lifecycle events); only the members this project implements. */
package com.bytedance.mira.event;

public interface PluginEventListener {
    void onPluginEvent(int event, String packageName, int versionCode, long time, Throwable throwable, long networkType);
}
