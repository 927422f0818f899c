/*
 * Wires the vision plugin into the app: start loads com.alvabex.plugin.vision, builds a VisionCore
 * config with three plugins from its class loader, and registers for crash callbacks. One
 * VisionPluginLoader instance fills every role. As Printer it turns looper dispatch log lines into
 * start and end notifications, and as crash callback it forwards crash kinds. As logger it writes
 * to Logger, and as reporter it sends files and events through EnsureReporter. Each plugin carries
 * a runnable that adds an Npth tag.
 */
package com.alvabex.android.common.businesslib.common.app.vision;

import android.content.Context;
import android.util.Pair;
import android.util.Printer;

import com.bytedance.apm.util.r;
import com.bytedance.common.utility.Logger;
import com.bytedance.crash.CrashType;
import com.bytedance.crash.ICrashCallback;
import com.bytedance.crash.Npth;
import com.bytedance.crash.runtime.j;
import com.bytedance.crash.upload.CrashUploader;
import com.bytedance.mira.core.PluginClassLoader;
import com.bytedance.mira.plugin.PluginLoader;
import com.bytedance.mira.plugin.PluginManager;
import com.bytedance.vision.Reporter;
import com.bytedance.vision.VisionConfig;
import com.bytedance.vision.VisionCore;
import com.bytedance.vision.VisionLogger;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.misc.DevConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class VisionPluginLoader implements Printer, ICrashCallback, VisionLogger, Reporter {
    /**
     * Online reporting is turned off for local test builds, and the process name is empty in the
     * main process.
     */
    public static void start(boolean debug) {
        PluginManager.getInstance().loadPlugin("com.alvabex.plugin.vision");
        PluginClassLoader pluginClassLoader = PluginLoader.getPluginClassLoader("com.alvabex.plugin.vision");
        final VisionPluginLoader pluginLoader = new VisionPluginLoader();
        // Only the trace plugin gets a config map, with the single key "config" set from
        // AppSettings' visionTraceConfig; the other two plugins pass null.
        VisionCore.init(new VisionConfig.Builder().setContext(BaseApplication.getInst()).setDebug(debug).setOnline(isVisionAllowed())
                .setReporter(pluginLoader).setLogger(pluginLoader).setName(getProcessName())
                .addPlugin("VisionDynamicPlugin", pluginClassLoader, null, new Runnable() {
                    @Override
                    public void run() {
                        Npth.addTag("vision_dynamic_enable", Boolean.toString(true));
                    }
                }).addPlugin("VisionNativeMemoryLeakPlugin", pluginClassLoader, null, new Runnable() {
                    @Override
                    public void run() {
                        Npth.addTag("vision_raphael_enable", Boolean.toString(true));
                    }
                }).addPlugin("VisionTracePlugin", pluginClassLoader,
                        buildConfig(new String[]{"config"},
                                new Object[]{AppSettings.getInstance().visionTraceConfig.get()}),
                        new Runnable() {
                            @Override
                            public void run() {
                                Npth.addTag("sliver_enable", Boolean.toString(true));
                                // The trace plugin's runnable hands this same instance to both
                                // j.a() calls.
                                j.a().b(pluginLoader);
                                j.a().a(pluginLoader);
                            }
                        }).build());
        // Registered for every crash type, and onCrash picks out the ones VisionCore handles.
        Npth.registerCrashCallback(pluginLoader, CrashType.ALL);
    }

    // '>' marks the start and '<' the end of a looper message dispatch
    @Override
    public void println(String x) {
        // Any other first character is ignored, and an empty string throws
        // StringIndexOutOfBoundsException from charAt(0).
        if (x.charAt(0) == '>') {
            VisionCore.notifyLooperStart();
        } else if (x.charAt(0) == '<') {
            VisionCore.notifyLooperEnd();
        }
    }

    @Override
    public void onCrash(CrashType crashType, String s, Thread thread) {
        // LAUNCH is reported like a Java crash, and any type not listed is ignored.
        switch (crashType) {
            case NATIVE:
                VisionCore.notifyNativeCrash();
                break;
            case LAUNCH:
            case JAVA:
                VisionCore.notifyJavaCrash();
                break;
            case ANR:
                VisionCore.notifyAnr();
                break;
            default:
                break;
        }
    }

    @Override
    public void log(String tag, String log) {
        Logger.i(tag, log);
    }

    @Override
    public void logError(String tag, String log, Throwable t) {
        // Only the message is logged; the throwable is not passed on.
        Logger.e(tag, log);
    }

    private static HashMap<String, Object> buildConfig(String[] keyArgs, Object[] valueArgs) {
        // Pairs keys and values by index, so valueArgs must be at least as long as keyArgs. A
        // repeated key keeps its last value.
        HashMap<String, Object> map = new HashMap<>(keyArgs.length);
        for (int i = 0; i < keyArgs.length; i++) {
            map.put(keyArgs[i], valueArgs[i]);
        }
        return map;
    }


    @Override
    public void reportBatch(List<Pair<String, File>> files) {
        for (Pair<String, File> pair : files) {
            // Native memory leak files go to CrashUploader.a first. Every file, these included, is
            // then uploaded with its pair name as the url argument and deleted afterwards.
            if ("vision_native_memory_leak".equals(pair.first)) {
                CrashUploader.a(pair.second);
            }
            EnsureReporter.uploadFile(pair.first, pair.second, true);
        }
    }

    @Override
    public void reportData(StackTraceElement[] elements, String message, HashMap<String, String> params) {
        EnsureReporter.reportEnsure(elements, message, params);
    }

    private static boolean isVisionAllowed() {
        return !DevConfig.isLocalTest();
    }

    // Suffix after ':' for sub processes, empty for the main process
    private static String getProcessName() {
        // r.a supplies the process name, and a null name, the main process and names without ':'
        // all give an empty string.
        String processName = r.a(BaseApplication.getInst());
        if (isMainProcess(processName, BaseApplication.getInst()) || processName == null || !processName.contains(":")) {
            return "";
        } else {
            // Example: "com.example.app:push" gives "push", and for "a:b:c" only "b" is kept.
            return processName.split(":")[1];
        }
    }

    private static boolean isMainProcess(String processName, Context context) {
        // Any name with ':' is a sub process. Otherwise the main process is the one named exactly
        // like the package, so null is never main.
        if (processName != null && processName.contains(":")) {
            return false;
        }
        return processName != null && processName.equals(context.getPackageName());
    }
}
