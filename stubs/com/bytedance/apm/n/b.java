/* Stand-in for the outside SDK class com.bytedance.apm.n.b (the performance monitor's background worker); only the members this project calls. */
package com.bytedance.apm.n;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class b {
    private static final b INSTANCE = new b();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "apm-worker");
        t.setDaemon(true);
        return t;
    });

    public static b a() {
        return INSTANCE;
    }

    /** Runs the task on the worker thread. */
    public void a(Runnable task) {
        if (task != null) {
            executor.execute(task);
        }
    }
}
