package com.alvabex.android.common.businesslib.common.app;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.bytedance.common.utility.Logger;
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;

import java.lang.reflect.Field;

/**
 * Keeps accessibility off inside this process while started (the disableAccessibilityEnabled
 * setting): with an accessibility service on, every view sends accessibility events, which slows
 * TV boxes down. The system setting is left alone; only this process's AccessibilityManager is
 * told it is disabled, again each time the system switches it on.
 */
public class BaseMonitor {
    private static AccessibilityManager.AccessibilityStateChangeListener stateListener;

    /**
     * A second start while started does nothing, nor does a start while the setting is off (the
     * launch schedules a start whatever the setting).
     */
    public static synchronized void start() {
        if (stateListener != null || !AppSettings.getInstance().disableAccessibilityEnabled.enable()) {
            return;
        }
        final AccessibilityManager manager = getManager();
        if (manager == null) {
            return;
        }
        stateListener = new AccessibilityManager.AccessibilityStateChangeListener() {
            @Override
            public void onAccessibilityStateChanged(boolean enabled) {
                if (enabled) {
                    disable(manager);
                }
            }
        };
        manager.addAccessibilityStateChangeListener(stateListener);
        disable(manager);
    }

    /**
     * Stops following the system state; accessibility comes back with the system's next change.
     */
    public static synchronized void stop() {
        if (stateListener == null) {
            return;
        }
        AccessibilityManager manager = getManager();
        if (manager != null) {
            manager.removeAccessibilityStateChangeListener(stateListener);
        }
        stateListener = null;
    }

    private static AccessibilityManager getManager() {
        return (AccessibilityManager) MainThreadHandler.getAppContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    private static void disable(AccessibilityManager manager) {
        if (!manager.isEnabled()) {
            return;
        }
        try {
            Field enabledField = AccessibilityManager.class.getDeclaredField("mIsEnabled");
            enabledField.setAccessible(true);
            enabledField.setBoolean(manager, false);
        } catch (Throwable t) {
            Logger.w("BaseMonitor", "disable accessibility failed", t);
        }
    }
}
