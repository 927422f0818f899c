/*
 * Global registry of callbacks: three static slots each hold a single context-attach, visibility
 * or activity-result listener, replaced by its setter and read back by its getter. No dispatch
 * happens here, so code that raises these events must fetch the listener and check it for null,
 * since each getter returns null until its setter runs and a setter can clear it by passing null.
 */
package com.alvabex.android.common.commonbase.hooks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ActivityHooks {
    private static ActivityVisibilityListener activityListener;
    private static ActivityResultListener resultListener;
    private static ContextAttachListener contextListener;

    public static void setContextListener(ContextAttachListener contextListener) {
        ActivityHooks.contextListener = contextListener;
    }

    public static ContextAttachListener getContextListener() {
        return contextListener;
    }

    public static void setActivityListener(ActivityVisibilityListener activityListener) {
        ActivityHooks.activityListener = activityListener;
    }

    public static ActivityVisibilityListener getActivityListener() {
        return activityListener;
    }

    public static void setResultListener(ActivityResultListener resultListener) {
        ActivityHooks.resultListener = resultListener;
    }

    public static ActivityResultListener getResultListener() {
        return resultListener;
    }

    public interface ActivityVisibilityListener {

        public void onActivityShown(Activity activity);

        public void onActivityHidden(Activity activity);
    }

    public interface ActivityResultListener {

        public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    /**
     * IntListener has no slot in this class.
     */
    public interface IntListener {
        void onIntEvent(int anInt);
    }

    public interface ContextAttachListener {
        void onContextAttached(Context context);
    }
}
