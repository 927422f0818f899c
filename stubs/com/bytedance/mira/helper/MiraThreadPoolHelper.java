/* Stand-in for the outside SDK class com.bytedance.mira.helper.MiraThreadPoolHelper (the framework's thread pools); only the members this project calls. */
package com.bytedance.mira.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class MiraThreadPoolHelper {
    public static final ExecutorService sMiraFastExecutor = Executors.newCachedThreadPool(factory("mira-fast"));

    public static final ScheduledExecutorService sSingleThreadPool = Executors.newSingleThreadScheduledExecutor(factory("mira-single"));

    private static ThreadFactory factory(final String prefix) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }
}
