/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.dispatcher.RequestQueue (the API thread pool); only the members this project calls. */
package com.bytedance.frameworks.baselib.network.dispatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs each task on one pool of four daemon threads (idle ones end after 30 seconds), giving the
 * thread the task's name while it runs.
 */
public final class RequestQueue {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final ThreadPoolExecutor API = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), r -> {
                Thread t = new Thread(r, "ApiThread-" + COUNT.incrementAndGet());
                t.setDaemon(true);
                return t;
            });

    static {
        API.allowCoreThreadTimeOut(true);
    }

    private RequestQueue() {
    }

    /** Sizes the API pool from the config; the other settings are kept in the config only. */
    public static synchronized void setThreadPoolConfig(ThreadPoolConfig config) {
        if (config == null) {
            return;
        }
        int core = Math.max(1, config.apiCoreSize);
        int max = Math.max(core, config.apiMaxSize);
        if (max >= API.getCorePoolSize()) {
            API.setMaximumPoolSize(max);
            API.setCorePoolSize(core);
        } else {
            API.setCorePoolSize(core);
            API.setMaximumPoolSize(max);
        }
        if (config.apiAliveTime > 0) {
            API.setKeepAliveTime(config.apiAliveTime, TimeUnit.SECONDS);
        }
    }

    static void execute(final String name, final Runnable task) {
        API.execute(() -> {
            Thread t = Thread.currentThread();
            String old = t.getName();
            if (name != null) {
                t.setName(name);
            }
            try {
                task.run();
            } finally {
                t.setName(old);
            }
        });
    }
}
