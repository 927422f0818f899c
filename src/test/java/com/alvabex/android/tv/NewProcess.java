package com.alvabex.android.tv;

import com.bytedance.urgent.UrgentManager2;
import com.veldavia.builddependencies.dependency.ServiceManager;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The process-wide state a new process starts without. The tests of one class share a JVM, so each
 * class with several tests calls reset() after each: the next test's app then starts as on a device,
 * without the services registered before, and with the crash-loop check's statics (files dir, last
 * start, fail count) empty, so starts milliseconds apart are not taken for a crash loop that skips
 * the launch.
 */
public final class NewProcess {
    private NewProcess() {
    }

    public static void reset() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ServiceManager.class, "sServices")).clear();
        for (String name : new String[]{"sProvider", "sFilesDir", "sDid", "sChannel"}) {
            ReflectionHelpers.setStaticField(UrgentManager2.class, name, null);
        }
        ReflectionHelpers.setStaticField(UrgentManager2.class, "sLastStart", 0L);
        ReflectionHelpers.setStaticField(UrgentManager2.class, "sFailCount", 0);
    }
}
