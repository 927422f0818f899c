/* Stand-in for the outside SDK interface com.bytedance.common.jato.lifecycle.ActivityListener (activity and app foreground events from ActivityLifecycleMonitor); only the members this project calls. */
package com.bytedance.common.jato.lifecycle;

import android.app.Activity;

public interface ActivityListener {
    void onCreated(Activity activity);

    void onStarted(Activity activity);

    void onResumed(Activity activity);

    void onPaused(Activity activity);

    void onForeground(Activity activity);

    void onBackground(Activity activity);
}
