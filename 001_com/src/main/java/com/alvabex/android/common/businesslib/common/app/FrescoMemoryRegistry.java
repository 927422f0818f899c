/*
 * Receives the application's memory callbacks through one ComponentCallbacks2 registered in the
 * constructor. Each trim level is mapped to a MemoryTrimType, and every registered cache is
 * trimmed with it. The list is copy-on-write, so caches can register or unregister while a trim is
 * walking it.
 */
package com.alvabex.android.common.businesslib.common.app;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import com.facebook.common.memory.MemoryTrimType;
import com.facebook.common.memory.MemoryTrimmable;
import com.facebook.common.memory.MemoryTrimmableRegistry;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The image library's trim registry when frescoTrimMemoryEnabled is on: the system's memory
 * warnings to the application trim every registered cache.
 */
public class FrescoMemoryRegistry implements MemoryTrimmableRegistry {
    private final CopyOnWriteArrayList<MemoryTrimmable> trimmables = new CopyOnWriteArrayList<>();

    public FrescoMemoryRegistry(Context context) {
        // Registered on the application context, so the callbacks follow the whole process rather
        // than one activity.
        context.getApplicationContext().registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                MemoryTrimType trimType = toTrimType(level);
                if (trimType != null) {
                    trim(trimType);
                }
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
                trim(MemoryTrimType.OnSystemLowMemoryWhileAppInForeground);
            }
        });
    }

    /**
     * Levels below TRIM_MEMORY_RUNNING_LOW (RUNNING_MODERATE) trim nothing.
     */
    private static MemoryTrimType toTrimType(int level) {
        // Checks run from the highest band down, so each level takes the first band it reaches.
        // TRIM_MEMORY_BACKGROUND (40) is below COMPLETE (80) but at least UI_HIDDEN (20), so it
        // gives OnAppBackgrounded. RUNNING_CRITICAL (15) gives the critical foreground type.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            return MemoryTrimType.OnSystemLowMemoryWhileAppInBackground;
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            return MemoryTrimType.OnAppBackgrounded;
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            return MemoryTrimType.OnSystemMemoryCriticallyLowWhileAppInForeground;
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            return MemoryTrimType.OnSystemLowMemoryWhileAppInForeground;
        }
        return null;
    }

    private void trim(MemoryTrimType trimType) {
        for (MemoryTrimmable trimmable : trimmables) {
            trimmable.trim(trimType);
        }
    }

    @Override
    public void registerMemoryTrimmable(MemoryTrimmable trimmable) {
        // addIfAbsent keeps a cache registered twice from being trimmed twice per warning.
        trimmables.addIfAbsent(trimmable);
    }

    @Override
    public void unregisterMemoryTrimmable(MemoryTrimmable trimmable) {
        trimmables.remove(trimmable);
    }
}
