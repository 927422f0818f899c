/*
 * Reports frame rate and dropped frames for a window after cold start, each alongside a snapshot
 * of memory and thread counts. startFpsMonitor does nothing unless appBootPerfMonitorEnable is on.
 * Otherwise it creates a tracer named app_cold_start with two callbacks. The FPS callback hands
 * the JSON building to a Runnable and sends feed_drawn_1min_perf. The drop-frame callback folds
 * the tracer's histogram into three counts and sends feed_drawn_1min_drop. The tracer is stopped
 * on the main thread after appBootPerfMonitorTime. The static helpers return 0 when their source
 * throws, so a report still goes out with zeros.
 */
package com.alvabex.android.common.businesslib.common.monitor;

import android.os.Looper;
import android.os.Process;

import com.bytedance.apm.trace.fps.FpsTracer;
import com.bytedance.common.utility.Logger;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.legacy.helper.AppLogHelper;
import com.alvabex.android.common.commonbase.ActivityTracker;
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;
import com.ss.android.common.lib.AppLogNewUtils;

import java.io.File;

import org.json.JSONObject;

class PerfMonitor {

    /**
     * Traces FPS and dropped frames after cold start until the configured time has passed.
     */
    public static void startFpsMonitor() {
        if (!AppSettings.getInstance().appBootPerfMonitorEnable.enable()) {
            return;
        }

        final FpsTracer fpsTracer = new FpsTracer("app_cold_start", true);
        fpsTracer.setIFPSCallBack(new FpsTracer.IFPSCallBack() {
            @Override
            public void fpsCallBack(final double fps) {
                // The snapshot is built inside the Runnable passed here, not directly in the
                // tracer callback.
                com.bytedance.apm.n.b.a().a(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("fps", fps);
                            jsonObject.put("java_memory", getJavaMemoryMb());
                            jsonObject.put("java_thread", getJavaThreadCount());
                            jsonObject.put("total_memory", getTotalPssMb());
                            jsonObject.put("total_thread", getTotalThreadCount());
                            jsonObject.put("tv_device_level", AppLogHelper.tvDeviceLevel);
                            jsonObject.put("is_new_user", LaunchTraceUtils.isNewUserBoot() ? 1 : 0);
                            jsonObject.put("is_background", ActivityTracker.isInForeground() ? 0 : 1);

                        } catch (Throwable ignored) {

                        }


                        if (Logger.debug()) {
                            Logger.d("feed_drawn_1min_perf", jsonObject.toString());
                        }
                        AppLogNewUtils.onEventV3("feed_drawn_1min_perf", jsonObject);
                    }
                });
            }
        });


        fpsTracer.setDropFrameCallback(new FpsTracer.IDropFrameCallback() {
            @Override
            public void dropFrame(JSONObject jsonObject) {
                int light_drop_count = 0;
                int moderate_drop_count = 0;
                int heavy_drop_count = 0;
                // Reads keys "3" to "59"; optInt gives 0 for a missing key, and keys outside that
                // range are never read. Keys 3–6 go to light, 7–24 to moderate and 25–59 to heavy,
                // so {"3":2,"10":1,"30":4} gives light 2, moderate 1, heavy 4.
                for (int i = 3; i <= 59; i += 1) {
                    if (i <= 6) {
                        light_drop_count += jsonObject.optInt(String.valueOf(i));
                    } else if (i <= 24) {
                        moderate_drop_count += jsonObject.optInt(String.valueOf(i));
                    } else if (i <= 59) {
                        heavy_drop_count += jsonObject.optInt(String.valueOf(i));
                    }
                }
                // The incoming histogram is replaced, so only the three totals and the snapshot
                // are sent.
                jsonObject = new JSONObject();
                try {
                    jsonObject.put("light_drop_count", light_drop_count);
                    jsonObject.put("moderate_drop_count", moderate_drop_count);
                    jsonObject.put("heavy_drop_count", heavy_drop_count);
                    jsonObject.put("java_memory", getJavaMemoryMb());
                    jsonObject.put("java_thread", getJavaThreadCount());
                    jsonObject.put("total_memory", getTotalPssMb());
                    jsonObject.put("total_thread", getTotalThreadCount());
                    jsonObject.put("tv_device_level", AppLogHelper.tvDeviceLevel);
                    jsonObject.put("is_new_user", LaunchTraceUtils.isNewUserBoot() ? 1 : 0);
                    jsonObject.put("is_background", ActivityTracker.isInForeground() ? 0 : 1);
                } catch (Throwable ignored) {

                }

                if (Logger.debug()) {
                    Logger.d("feed_drawn_1min_drop", jsonObject.toString());
                }
                AppLogNewUtils.onEventV3("feed_drawn_1min_drop", jsonObject);
            }
        });

        fpsTracer.start();
        // Posted to the main-thread handler, so stop runs appBootPerfMonitorTime milliseconds
        // after start.
        MainThreadHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fpsTracer.stop();

            }
        }, AppSettings.getInstance().appBootPerfMonitorTime.get());
    }

    static int getJavaThreadCount() {
        try {
            // The code climbs to the root thread group so that activeCount covers every group
            // beneath it, not just the main thread's group; the count is an estimate.
            ThreadGroup group = Looper.getMainLooper().getThread().getThreadGroup();
            while (group.getParent() != null) {
                group = group.getParent();
            }
            return group.activeCount();
        } catch (Exception e) {
            //ignore
        }

        return 0;
    }

    public static long getJavaMemoryMb() {
        try {
            // totalMemory is the heap the runtime currently holds, not the part in use; 268435456
            // bytes becomes 256.
            return Runtime.getRuntime().totalMemory() / 1024 / 1024;
        } catch (Exception e) {
            return 0L;
        }
    }

    static int getTotalThreadCount() {
        try {
            // Each entry under this directory is one thread of the process, native threads
            // included. A null listing throws and is caught, giving 0.
            File taskList = new File("/proc/self/task/");
            return taskList.listFiles().length;
        } catch (Exception ignored) {

        }

        return 0;
    }

    static long getTotalPssMb() {
        try {
            long totalPass = com.bytedance.apm.util.b.a(Process.myPid(), BaseApplication.getInst()).getTotalPss();
            // Dividing by 1024 turns the reported total into MB, so 204800 becomes 200.
            return totalPass / 1024;
        } catch (Exception e) {
            //ignore
        }
        return 0L;
    }
}
