/*
 * Acts on at most the first crash reported to this handler instance. An ANR only ends a launch
 * trace scene. Any other crash type first updates a ten-minute crash counter in shared
 * preferences, which removes one named plugin once five crashes are already counted in the window.
 * It then may write a heap dump into a dumps folder under the cache directory, and a quality
 * setting limits that dump to OOM crashes.
 */
package com.alvabex.android.common.businesslib.common.app;

import android.content.SharedPreferences;

import com.bytedance.crash.CrashType;
import com.bytedance.crash.ICrashCallback;
import com.bytedance.mira.Mira;
import com.bytedance.mira.plugin.Plugin;
import com.bytedance.mira.plugin.PluginManager;
import com.bytedance.tailor.Tailor;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.monitor.LaunchTraceUtils;
import com.pluto.Pluto;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CrashHandler implements ICrashCallback {
    /**
     * Set by the first call with a non-null crash string, an ANR included, so every later callback
     * on this instance returns early.
     */
    AtomicBoolean crashHandled = new AtomicBoolean(false);
    public CrashHandler() {
    }

    @Override
    public void onCrash(CrashType crashType, String crash, Thread thread) {
        if(crash == null) {
            return;
        }
        if(!crashHandled.compareAndSet(false, true)) {
            return;
        }
        if(crashType == CrashType.ANR)  {
            LaunchTraceUtils.sliverSceneEndForANR("ANR");
            return;
        }

        recordCrashCount();

        File crashDir = new File(BaseApplication.getInst().getCacheDir() + File.separator + "dumps");
        if(!crashDir.exists()) {
            crashDir.mkdir();
        }

        try {
            // With the setting on, only OOM crashes get a heap dump; with it off, every non-ANR
            // crash does. Any failure from the setting lookup or the dump is swallowed.
            if (AppSettings.getInstance().qualityCrashNotDumpHprofOpt.enable()) {
                if (crashType == CrashType.OOM) {
                    Tailor.dumpHprofData(crashDir.getAbsolutePath() + "/dump.hprof",true);
                }
            } else {
                Tailor.dumpHprofData(crashDir.getAbsolutePath() + "/dump.hprof",true);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A window opens on the first crash, since the missing base time makes the difference huge. It
     * also opens on any crash 600000 ms (ten minutes) or more after the stored base, or dated
     * before it. E.g. crashes at 0, 2, 4, 6 and 8 minutes raise the count to 5. A sixth at 9
     * minutes then takes the plugin branch without writing the count.
     */
    private void recordCrashCount() {
        SharedPreferences sp = Pluto.getSharedPreferences(Mira.getAppContext(),"BDCrashStrategy_CrashReporter", 0);
        long cur = System.currentTimeMillis();
        long baseTime = cur - sp.getLong("baseCrashReportTime", 0L);
        int count = sp.getInt("crash_count", 0);
        SharedPreferences.Editor editor = sp.edit();
        if (baseTime > 0L && baseTime < 600000L) {
            if (count < 5) {
                editor.putInt("crash_count", count + 1);
                editor.apply();
            } else {
                // Too many crashes within the window: remove the active plugin
                Map<String, Plugin> plugins = PluginManager.getInstance().mPlugins;
                if(plugins == null) return;
                Plugin item = plugins.get("com.xsg.tv.plugin");
                if(item != null && item.isActive()){
                    PluginManager.getInstance().delete("com.xsg.tv.plugin");
                }
            }
        } else {
            editor.putLong("baseCrashReportTime", cur);
            editor.putInt("crash_count", 1);
            editor.apply();
        }
    }
}
