/*
 * Keeps three shared executors and hands them out from factory methods shaped like the usual
 * ThreadPoolExecutor and Executors ones, so that callers share threads instead of each building a
 * pool. The cached pool grows without limit on a direct hand-off queue. The normal pool absorbs
 * bursts and sends rejected tasks to the queued pool, which runs a CPU-sized set of threads over
 * an unbounded queue. All three are UnstoppableThreadPool instances, so callers that receive one
 * cannot shut it down or reconfigure it. Only single-thread fixed pools and requests that match no
 * shared queue type get a fresh executor.
 */
package com.alvabex.jupiter.thread;

import com.bytedance.article.common.monitor.stack.ExceptionMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings({"NullableProblems", "RedundantIfStatement"})
public final class XGThreadPoolManager {
    private static final String TAG = "XGThreadPoolManager";
    private static final boolean checkError = false;
    // One counter feeds every factory made by createFactory, so thread numbers are unique across
    // pools: if the first thread is a cached one ending in -1, the next normal thread ends in -2.
    static final AtomicLong threadNums = new AtomicLong();
    private static final RejectedExecutionHandler defaultHandler = new ThreadPoolExecutor.AbortPolicy();
    // With a core size of 0 and a SynchronousQueue, each task goes to an idle thread or to a new
    // one. Idle threads exit after 60 seconds, and there is no practical cap on thread count.
    public static final ThreadPoolExecutor defaultCachedThreadPool = new UnstoppableThreadPool(0, Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            createFactory("XGThreadPoolManager-CachedThreadPool"));
    // Under ThreadPoolExecutor rules, the first 8 concurrent tasks start threads, the next 4 wait
    // in the queue, and further tasks add threads up to 32. The 37th task in flight is therefore
    // rejected, and the handler reroutes it to the queued pool.
    public static final ThreadPoolExecutor defaultNormalThreadPool = new UnstoppableThreadPool(8, 32,
            60L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(4),
            createFactory("XGThreadPoolManager-NormalThreadPool"), new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            String message = "rejectedExecution, exec by defaultCachedThreadPool: " + r;
            // This field is read only when a task is rejected, and by then the static block below
            // has assigned it.
            defaultQueuedThreadPool.execute(r);
        }
    });
    public static final ThreadPoolExecutor defaultQueuedThreadPool;

    static {
        // Lets the 8 core threads exit after 60 idle seconds; the override below forces true
        // whatever value is passed.
        defaultNormalThreadPool.allowCoreThreadTimeOut(true);
        int corePoolSize = getDefaultCoreSize();
        // Core size equals maximum size, so the thread count stays at the CPU-based size. The
        // LinkedBlockingQueue, with capacity Integer.MAX_VALUE, holds the rest, so rerouted tasks
        // wait instead of being rejected again.
        defaultQueuedThreadPool = new UnstoppableThreadPool(corePoolSize, corePoolSize,
                60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                createFactory("XGThreadPoolManager-QueuedThreadPool"));
        defaultQueuedThreadPool.allowCoreThreadTimeOut(true);
    }

    // Subclass whose configuration setters and shutdown methods do nothing, so shared pools keep
    // their settings and keep running. shutdownNow returns a new empty list, and awaitTermination
    // returns false at once.
    private static final class UnstoppableThreadPool extends ThreadPoolExecutor {
        public UnstoppableThreadPool(int corePoolSize, int maximumPoolSize,
                                     long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
                                     ThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        }

        public UnstoppableThreadPool(int corePoolSize, int maximumPoolSize,
                                     long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
                                     ThreadFactory threadFactory, RejectedExecutionHandler handler) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        }

        @Override
        public void setCorePoolSize(int corePoolSize) {
        }

        @Override
        public void setMaximumPoolSize(int maximumPoolSize) {
        }

        @Override
        public void setKeepAliveTime(long time, TimeUnit unit) {
        }

        @Override
        public void setRejectedExecutionHandler(RejectedExecutionHandler handler) {
        }

        @Override
        public void setThreadFactory(ThreadFactory threadFactory) {
        }

        @Override
        public void shutdown() {
        }

        @Override
        public List<Runnable> shutdownNow() {
            return new ArrayList<Runnable>();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return false;
        }

        @Override
        public void allowCoreThreadTimeOut(boolean value) {
            super.allowCoreThreadTimeOut(true);
        }
    }

    private XGThreadPoolManager() {
    }

    public static ThreadFactory createFactory(final String baseName){
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                String newName = baseName + '-' + threadNums.incrementAndGet();
                String message = "new Thread: " + newName;
                return new Thread(r, newName);
            }
        };
    }

    private static int getDefaultCoreSize() {
        // Twice the processor count, at least 4, and 4 if the query throws: 8 processors give 16,
        // and 1 processor gives 4.
        int size = 4;
        try {
            size = Math.max(Runtime.getRuntime().availableProcessors() * 2, 4);
        } catch (Throwable t) {
            // 防止极端情况获取不到
        }
        return size;
    }

    public static void executeNormalTask(Runnable task) {
        defaultNormalThreadPool.execute(task);
    }


    public static void executeCachedTask(Runnable task) {
        defaultCachedThreadPool.execute(task);
    }


    public static ThreadPoolExecutor newThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                                           TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        return newThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, null, null);
    }

    public static ThreadPoolExecutor newThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                                           TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        return newThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, null);
    }

    public static ThreadPoolExecutor newThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                                           TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
        return newThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, null, handler);
    }

    // Multi-threaded pools on common queue types are served by the shared pools instead.
    public static ThreadPoolExecutor newThreadPoolExecutor(
            int corePoolSize,
            int maximumPoolSize,
            long keepAliveTime,
            TimeUnit unit,
            BlockingQueue<Runnable> workQueue,
            ThreadFactory threadFactory,
            RejectedExecutionHandler handler) {
        // A request for more than one thread gets the shared normal pool on a linked or array
        // queue, and the cached pool on a SynchronousQueue. The caller's sizes, queue, factory and
        // handler are then discarded.
        if (maximumPoolSize > 1) {
            if (workQueue instanceof LinkedBlockingQueue
                    || workQueue instanceof LinkedBlockingDeque
                    || workQueue instanceof ArrayBlockingQueue ) {
                return defaultNormalThreadPool;
            }
            if (workQueue instanceof SynchronousQueue) {
                return defaultCachedThreadPool;
            }
        }
        // Other cases, such as a maximum of 1 or a priority queue, build a real executor. A null
        // factory or handler is filled with the JDK default factory or AbortPolicy.
        if (threadFactory == null) {
            threadFactory = Executors.defaultThreadFactory();
        }
        if (handler == null) {
            handler = defaultHandler;
        }
        return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit,
                workQueue, threadFactory, handler);
    }


    public static ExecutorService newCachedThreadPool() {
        return defaultCachedThreadPool;
    }

    // The given factory is ignored, so threads keep the cached pool's own names.
    public static ExecutorService newCachedThreadPool(ThreadFactory threadFactory) {
        return defaultCachedThreadPool;
    }

    public static ExecutorService newFixedThreadPool(int nThreads) {
        // A single thread stays private, so its tasks run one at a time in submission order. Any
        // other count, including 0 or less, returns the shared normal pool whatever its size.
        if (nThreads == 1) {
            String message = "can't use default thread pool, create a new one, nThreads: " + nThreads;
            return new ThreadPoolExecutor(nThreads, nThreads,
                    0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());
        }
        return defaultNormalThreadPool;
    }

    // Any failure raised by the exception monitor is swallowed, so reporting never throws into the
    // caller.
    static void report(Throwable throwable) {
        try {
            ExceptionMonitor.ensureNotReachHere(throwable);
        } catch (Throwable t) {
        }
    }

    public static ExecutorService newFixedThreadPool(int nThreads, ThreadFactory threadFactory) {
        // Uses the same split as above, with the factory applied only to the private single-thread
        // pool.
        if (nThreads == 1) {
            String message = "can't use default thread pool, create a new one, nThreads: " + nThreads + ", threadFactory: " + threadFactory;
            return new ThreadPoolExecutor(nThreads, nThreads,
                    0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    threadFactory);
        }
        return defaultNormalThreadPool;
    }

}
