/* Stand-in for the outside SDK class com.bytedance.common.utility.concurrent.TTExecutors (shared app thread pools); only the members this project calls. */
package com.bytedance.common.utility.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TTExecutors {
    private static final int CPUS = Math.max(2, Runtime.getRuntime().availableProcessors());

    private static volatile ThreadPoolExecutor sIO;
    private static volatile ThreadPoolExecutor sNormal;
    private static volatile ThreadPoolExecutor sBackground;
    private static volatile ScheduledThreadPoolExecutor sScheduled;

    private static ThreadPoolExecutor newPool(String name, int threads) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new SimpleThreadFactory(name));
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /** For blocking file and network work. */
    public static synchronized ThreadPoolExecutor getIOThreadPool() {
        if (sIO == null) sIO = newPool("tt-io", CPUS * 2);
        return sIO;
    }

    /** For ordinary CPU-bound tasks. */
    public static synchronized ThreadPoolExecutor getNormalExecutor() {
        if (sNormal == null) sNormal = newPool("tt-normal", CPUS);
        return sNormal;
    }

    /** For low-priority work such as reporting. */
    public static synchronized ThreadPoolExecutor getBackgroundThreadPool() {
        if (sBackground == null) sBackground = newPool("tt-background", 2);
        return sBackground;
    }

    public static synchronized ScheduledThreadPoolExecutor getScheduledThreadPool() {
        if (sScheduled == null) sScheduled = new ScheduledThreadPoolExecutor(1, new SimpleThreadFactory("tt-scheduled"));
        return sScheduled;
    }
}
