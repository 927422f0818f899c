/* Stand-in for the outside SDK class com.bytedance.platform.godzilla.a_2 (crash-guard host: built by the nested builder a_3, set up by a_2.a(config), started by a()); only the members this project calls. */
package com.bytedance.platform.godzilla;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class a_2 {
    private static volatile a_2 sInstance;

    private final Context context;
    private final List<Object> plugins;
    private boolean started;

    private a_2(Context context, List<Object> plugins) {
        this.context = context;
        this.plugins = Collections.unmodifiableList(new ArrayList<>(plugins));
    }

    /** Keeps the config as the single instance and returns it. */
    public static a_2 a(a_2 config) {
        sInstance = config;
        return config;
    }

    /** Starts the guard; the plugins are only recorded here. */
    public void a() {
        started = true;
        Log.d("Godzilla", "start with " + plugins.size() + " plugin(s)");
    }

    public static class a_3 {
        private final Context context;
        private final List<Object> plugins = new ArrayList<>();

        public a_3(Context context) {
            this.context = context;
        }

        /** Adds a crash-guard plugin. */
        public a_3 a(Object plugin) {
            if (plugin != null) {
                plugins.add(plugin);
            }
            return this;
        }

        public a_2 a() {
            return new a_2(context, plugins);
        }
    }
}
