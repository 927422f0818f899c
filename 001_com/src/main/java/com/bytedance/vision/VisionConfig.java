/*
 * Holds the immutable settings VisionCore starts from: context, debug and online flags, a name,
 * the plugin table, a reporter and a logger. Builder collects them, and addPlugin normalises each
 * plugin entry before storing it. The constructor fills defaults: the name "main" and a reporter
 * that only deletes files.
 */
package com.bytedance.vision;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class VisionConfig {


    //////////////////////////////////////////////////////////////////////////////
    //                                 Public
    //////////////////////////////////////////////////////////////////////////////
    public Context getContext() {
        return context;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isOnline() {
        return online;
    }

    public String getName() {
        return name;
    }

    public Map<String, Map<String, Object>> getPlugins() {
        return plugins;
    }

    public Reporter getReporter() {
        return reporter;
    }

    public VisionLogger getLogger() {
        return logger;
    }

    //////////////////////////////////////////////////////////////////////////////
    //                                 Private
    //////////////////////////////////////////////////////////////////////////////
    private final Context context;
    private final boolean debug;
    private final boolean online;
    private final String name;
    private final Map<String, Map<String, Object>> plugins;
    private final Reporter reporter;
    private final VisionLogger logger;

    /**
     * Used when no reporter is set: reported batch files are deleted and data reports are ignored,
     * so pending files do not pile up.
     */
    private static final Reporter defaultReporter = new Reporter() {
        @Override
        public void reportBatch(List<Pair<String, File>> zipped) {
            for (Pair<String, File> item : zipped) {
                FileUtils2.delete(item.second);
            }
        }

        @Override
        public void reportData(StackTraceElement[] exception, String suspect, HashMap<String, String> pathKeys) {

        }
    };

    private VisionConfig(Context ctx,
             boolean debug,
             String name,
             Map<String, Map<String, Object>> plugins,
             Reporter reporter,
             VisionLogger logger,
             boolean online
    ) {
        this.context = ctx;
        this.debug = debug;
        // An empty or null name becomes "main"; VisionCore puts the name into directory and file
        // names.
        this.name = TextUtils.isEmpty(name) ? "main" : name;
        // Kept by reference, so later addPlugin calls on the same Builder also change an already
        // built config.
        this.plugins = plugins;
        this.reporter = reporter == null ? defaultReporter : reporter;
        this.logger = logger;
        this.online = online;
    }

    /**
     * Starts with debug and online false and an empty plugin map; the other fields stay null until
     * set.
     */
    public static class Builder {

        private Context context;
        private boolean debug;
        private boolean online;
        private String name;
        private final Map<String, Map<String, Object>> plugins;
        private Reporter reporter;
        private VisionLogger logger;

        public Builder() {
            debug = false;
            online = false;
            plugins = new HashMap<>();
        }

        public VisionConfig build() {
            return new VisionConfig(
                    context, debug, name, plugins, reporter, logger, online
            );
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setOnline(boolean online) {
            this.online = online;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Keys each entry by full class name and adds the loader and init callback to params under
         * the keys "ClassLoader" and "Runnable". Example: "FpsPlugin" becomes
         * "com.bytedance.vision.FpsPlugin". An empty name is ignored, a repeated name replaces the
         * earlier entry, and a caller-supplied params map is modified in place.
         */
        public Builder addPlugin(String className, ClassLoader loader, Map<String, Object> params, Runnable initCallback) {
            if (TextUtils.isEmpty(className)) {
                return this;
            }
            if (!className.contains(".")) {
                className = "com.bytedance.vision." + className;
            }
            if (params == null) {
                params = new HashMap<>();
            }
            // Without a loader, the class loader of Builder itself is used.
            loader = loader == null ? getClass().getClassLoader() : loader;
            params.put(ClassLoader.class.getSimpleName(), loader);
            // Stored even when null; VisionCore checks for null before running it.
            params.put(Runnable.class.getSimpleName(), initCallback);
            plugins.put(className, params);
            return this;
        }

        public Builder setReporter(Reporter reporter) {
            this.reporter = reporter;
            return this;
        }

        public Builder setLogger(VisionLogger logger) {
            this.logger = logger;
            return this;
        }
    }
}
