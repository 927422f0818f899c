/*
 * Runs one set of plugins configured by VisionConfig and fans lifecycle, looper, crash and ANR
 * notifications and tagged messages out to them. init creates the single instance only when a
 * context and at least one plugin are given; start then makes the base directory, registers a
 * debug receiver, compresses and reports files left from earlier runs, and loads each plugin.
 * Plugins get an IVisionHandle for their directory, the task thread, their params and the
 * reporter. Background work runs on one HandlerThread kept in the static sLooper.
 */
package com.bytedance.vision;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VisionCore {


    //////////////////////////////////////////////////////////////////////////////
    //                                 Public
    //////////////////////////////////////////////////////////////////////////////

    public static synchronized void init(VisionConfig config) {
        // Later calls are ignored once an instance exists, even with a different config.
        if (sInstance != null) {
            return;
        }
        // Without a context or any plugin nothing is created, and every notify method stays a
        // no-op.
        if (config == null || config.getContext() == null || config.getPlugins() == null || config.getPlugins().isEmpty()) {
            return;
        }

        // sInstance is set before start, so if the base directory cannot be made the instance
        // still exists with no plugins and notifications reach nobody.
        sInstance = new VisionCore(config);
        sInstance.start();
    }

    /**
     * Events 101 and 102 carry an empty top value, while 1, 2 and 3 carry FileUtils2.getTop().
     */
    public static void notifyAppExit() {
        if (sInstance == null) {
            return;
        }
        sInstance.dispatchEvent(101);
    }

    public static void notifyAppHidden() {
        if (sInstance == null) {
            return;
        }
        sInstance.dispatchEvent(102);
    }

    public static void notifyStart() {
        if (sInstance == null) {
            return;
        }
        sInstance.dispatchEvent(1);
    }

    public static void notifyResume() {

        if (sInstance == null) {
            return;
        }
        sInstance.dispatchEvent(2);
    }

    /**
     * A stop also starts another round of reporting pending files.
     */
    public static void notifyStop() {

        if (sInstance == null) {
            return;
        }

        sInstance.dispatchEvent(3);
    }

    /**
     * A main looper message starts dispatching (event 4).
     */
    public static void notifyLooperStart() {
        if (sInstance == null) {
            return;
        }
        sInstance.dispatchAppEvent(4);
    }

    /**
     * A main looper message has been dispatched (event 5).
     */
    public static void notifyLooperEnd() {
        if (sInstance == null) {
            return;
        }
        sInstance.dispatchAppEvent(5);
    }

    /**
     * A Java crash, or a crash during launch (event 103).
     */
    public static void notifyJavaCrash() {
        if (sInstance == null) {
            return;
        }
        sInstance.dispatchAppEvent(103);
    }

    /**
     * A native crash (event 104).
     */
    public static void notifyNativeCrash() {
        if (sInstance == null) {
            return;
        }
        sInstance.dispatchAppEvent(104);
    }

    /**
     * An ANR (event 105).
     */
    public static void notifyAnr() {
        if (sInstance == null) {
            return;
        }
        sInstance.dispatchAppEvent(105);
    }

    /**
     * An empty or null tag goes to every plugin; otherwise only the first plugin whose key equals
     * tag receives msg.
     */
    public static void sendMessage(String tag, String msg) {
        if (sInstance == null) {
            return;
        }
        sInstance.dispatchMessage(tag, msg);
    }

    //////////////////////////////////////////////////////////////////////////////
    //                                 Private
    //////////////////////////////////////////////////////////////////////////////

    private static Looper sLooper;
    private static volatile VisionCore sInstance;
    /**
     * External files dir vision_<name>; getPluginDir and reportPendingFiles both work under it.
     */
    private final File baseDir;           // 文件根目录

    final VisionConfig config;
    final IVisionHandle handle;
    /**
     * Holds only plugins whose init task has run; being copy-on-write, dispatch loops walk a fixed
     * snapshot while a delayed init task adds to it from another thread.
     */
    final CopyOnWriteArrayList<PluginHolder> plugins; // plugin

    private VisionCore(VisionConfig config) {
        this.config = config;
        this.baseDir = config.getContext().getExternalFilesDir("vision_" + config.getName());
        this.plugins = new CopyOnWriteArrayList<>();
        // Given to each plugin in onInit; every call reads through to the live config and this
        // instance.
        this.handle = new IVisionHandle() {
            @Override
            public Context getContext() {
                return VisionCore.this.config.getContext();
            }

            @Override
            public File getBaseDir(String key) {
                return VisionCore.this.getPluginDir(key);
            }

            @Override
            public Looper getTaskLooper() {
                return VisionCore.this.getTaskLooper2();
            }

            @Override
            public boolean isOnline() {
                return VisionCore.this.config.isOnline();
            }

            @Override
            public Map<String, Object> getParams(String tag) {
                return VisionCore.this.config.getPlugins().get(tag);
            }

            // Wraps a single file in a one-item batch for the reporter.
            @Override
            public void reportFile(String logType, File zipped) {
                List<Pair<String, File>> list = new ArrayList<>();
                list.add(Pair.create(logType, zipped));
                VisionCore.this.config.getReporter().reportBatch(list);
            }

            @Override
            public void reportData(StackTraceElement[] exception, String suspect, HashMap<String, String> pathKeys) {
                VisionCore.this.config.getReporter().reportData(exception,  suspect, pathKeys);
            }

            @Override
            public void compressFile(File zipped, File... files) {
                FileUtils2.compressFile(zipped, files);
            }
        };
    }

    /**
     * If the base directory cannot be created, no receiver, reporting or plugin loading happens.
     */
    private void start() {
        if (!FileUtils2.ensureDir(baseDir)) {
            return;
        }

        // 配置监听器
        registerReceiver2();
        // 上报文件
        reportPendingFiles();
        // 初始化plugin
        initPlugins();
    }

    private synchronized void reportPendingFiles() {
        final Reporter reporter = config.getReporter();
        if (reporter == null) {
            return;
        }

        final ArrayList<File> pending = new ArrayList<>();
        FileUtils2.collectFiles(baseDir, pending);
        if (pending.isEmpty()) {
            return;
        }

        final Handler handler = new Handler(getTaskLooper2());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Pair<String, File>> zipped = new ArrayList<>();
                for (File item : pending) {
                    String type = item.getName().replace("_" + config.getName(), "");
                    File zip = new File(item.getParent(), item.getName() + ".vision.zip");
                    FileUtils2.compressFile(zip, item);
                    // The original is deleted even when no zip came out; such files are left out
                    // of the batch.
                    FileUtils2.delete(item);
                    if (!zip.exists())
                        continue;
                    zipped.add(Pair.create(type, zip));
                }

                // 5s后上报
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the reporter from config again when the batch is sent.
                        config.getReporter().reportBatch(zipped);
                    }
                }, 5000);
            }
        });
    }

    /**
     * Plugins with a positive delay are posted to the main looper when init runs on the main
     * thread, otherwise to the task thread; the rest initialise at once on the calling thread. A
     * plugin joins plugins only when its init task runs, so earlier events skip it.
     */
    private void initPlugins() {
        Handler handler = Thread.currentThread() == Looper.getMainLooper().getThread()
                ? new Handler(Looper.getMainLooper())
                : new Handler(getTaskLooper2());
        for (Map.Entry<String, Map<String, Object>> entry : config.getPlugins().entrySet()) {
            final String pluginName = entry.getKey();
            final ClassLoader loader = (ClassLoader) entry.getValue().get(ClassLoader.class.getSimpleName());
            Runnable runnable = (Runnable) entry.getValue().get(Runnable.class.getSimpleName());
            final Runnable initCallback = runnable;
            // Once the caller's loader has been read, the params entry is replaced with
            // VisionCore's own loader, which is what getParams later shows the plugin.
            entry.getValue().put(ClassLoader.class.getSimpleName(), getClass().getClassLoader());

            final PluginHolder holder = new PluginHolder(pluginName, loader);
            // A plugin that fails to load is logged and never added.
            if (!holder.isLoaded()) {
                logError("plugin: " + pluginName + " init failed", holder.getError());
            }  else {
                final Runnable mInitPluginTask = new Runnable() {
                    @Override
                    public void run() {
                        plugins.add(holder);
                        holder.onInit(handle);
                        if (initCallback != null)
                            initCallback.run();
                        logInfo("plugin: " + pluginName + " init success");
                    }
                };

                if (holder.delay() <= 0) {
                    mInitPluginTask.run();
                } else {
                    handler.postDelayed(mInitPluginTask, holder.delay());
                }
            }
        }
    }

    private void registerReceiver2() {
        // Only debug configs listen for the com.bytedance.vision.ACTION_V broadcast, and the
        // receiver runs on the task thread.
        if (!config.isDebug()) {
            return;
        }

        // receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bytedance.vision.ACTION_V");
        config.getContext().registerReceiver(
                new VisionReceiver(),
                filter,
                null,
                new Handler(getTaskLooper2())
        );
    }

    /**
     * Returns baseDir/<key>_<name>/, using "unknown" for an empty key. Example: key "fps" with
     * name "main" gives vision_main/fps_main. If the directory cannot be made, baseDir itself is
     * returned.
     */
    File getPluginDir(String filePrefix) {
        String prefix = TextUtils.isEmpty(filePrefix) ? "unknown" : filePrefix;
        File pluginBase = new File(baseDir, prefix + "_" +  config.getName() + File.separator);
        if (pluginBase.exists()) {
            return pluginBase;
        }
        return pluginBase.mkdirs() ? pluginBase : baseDir;
    }

    /**
     * Creates vision-task-thread on first use and returns the same looper afterwards; the lock
     * keeps two callers from each starting a thread.
     */
    synchronized Looper getTaskLooper2() {
        if (sLooper == null) {
            HandlerThread thread = new HandlerThread("vision-task-thread");
            thread.start();
            sLooper = thread.getLooper();
        }
        return sLooper;
    }

    private void dispatchEvent(int event) {
        // Exit and hidden events skip the FileUtils2.getTop call and pass an empty string.
        String top = event != 101 && event != 102
                ? FileUtils2.getTop()
                : "";
        for (VisionPlugin plugin : plugins) {
            plugin.onEvent(event, top);
        }

        // Each stop also reports files written since the last round.
        if (event == 3) {
            reportPendingFiles();
        }
    }

    /**
     * Looper, crash and ANR events go out with an empty top: they come often or while the app is
     * going down.
     */
    private void dispatchAppEvent(int event) {
        for (VisionPlugin plugin : plugins) {
            plugin.onEvent(event, "");
        }
    }

    private void dispatchMessage(String tag, String msg) {
        boolean dispatchToAll = TextUtils.isEmpty(tag);
        for (VisionPlugin plugin : plugins) {
            if (dispatchToAll) {
                plugin.onReceive(msg);
                continue;
            }

            // Delivery to a tagged plugin stops at the first match.
            if (tag.equals(plugin.key())) {
                plugin.onReceive(msg);
                break;
            }
        }
    }

    /**
     * Messages go only to a configured logger; without one, or before init, nothing is logged.
     */
    static void logInfo(String msg) {
        if (sInstance == null) {
            return;
        }

        if (sInstance.config.getLogger() != null) {
            sInstance.config.getLogger().log("VISION", msg);
        } else {
            sInstance.config.isDebug();
        }
    }

    static void logError(String msg, Throwable error) {
        if (sInstance == null) {
            return;
        }

        if (sInstance.config.getLogger() != null) {
            sInstance.config.getLogger().logError("VISION", msg, error);
        } else {
            sInstance.config.isDebug();
        }
    }
}
