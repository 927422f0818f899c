/* Stand-in for the outside SDK class com.bytedance.crash.runtime.m (the crash SDK's background worker); only the members this project calls. */
package com.bytedance.crash.runtime;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class m {
    private static final m sInstance = new m();

    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "npth-worker");
        t.setDaemon(true);
        return t;
    });

    public static m b() {
        return sInstance;
    }

    public void a(Runnable task) {
        worker.execute(task);
    }

    public void a(Runnable task, long delayMillis) {
        worker.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}
