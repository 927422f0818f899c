/* Stand-in for the outside SDK class com.bytedance.common.utility.concurrent.ThreadPlus (task run on a shared pool or its own thread); only the members this project calls. */
package com.bytedance.common.utility.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPlus implements Runnable {
    private static final ExecutorService POOL = newPool();

    private final Runnable runnable;
    private final String name;
    private final boolean ownThread;

    private static ExecutorService newPool() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new SimpleThreadFactory("ThreadPlus"));
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /** Subclasses override run(). */
    public ThreadPlus() {
        this(null, null, false);
    }

    public ThreadPlus(String name) {
        this(null, name, false);
    }

    /** With ownThread true, start() runs on a fresh thread with this name instead of the shared pool. */
    public ThreadPlus(Runnable runnable, String name, boolean ownThread) {
        this.runnable = runnable;
        this.name = name;
        this.ownThread = ownThread;
    }

    public static void submitRunnable(Runnable r) {
        if (r != null) POOL.execute(r);
    }

    public void start() {
        if (ownThread) {
            new Thread(this, name != null ? name : "ThreadPlus").start();
        } else {
            POOL.execute(this);
        }
    }

    @Override
    public void run() {
        if (runnable != null) runnable.run();
    }
}
