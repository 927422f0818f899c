/*
 * Keeps a single process-wide bounded queue of typed log byte entries that a LogWriter drains. The
 * constructor starts the writer and shares both the queue and the stopped flag with it. enqueue
 * adds entries under the queue's lock and wakes the writer, while pause and resume flip the flag
 * and stop or wake the writer. Only types with a handler registered through registerHandler are
 * accepted.
 */
package com.bytedance.frameworks.baselib.logqueue;

import android.content.Context;

import com.bytedance.apm.logging.ApmLogger;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 日志slot队列
 */
public final class LogQueue {

    /** 内存slot队列容量 */
    private static final int QUEUE_SLOT_SIZE = 2000;

    public static boolean debug = false;

    private static LogQueue instance = null;

    private final AtomicBoolean stopped = new AtomicBoolean(false);

    private final LinkedList<LogEntry> queue = new LinkedList<>();

    private final LogWriter writer;

    private final Map<String, LogHandler> handlers;

    private final Context context;

    public static LogQueue getInstance(final Context context) {
        if (instance == null) {
            synchronized (LogQueue.class) {
                if (instance == null) {
                    instance = new LogQueue(context);
                }
            }
        }
        return instance;
    }

    static void logDebug(final String message) {
        if (debug) {
        }
    }

    static void logDebugWithTag(final String tag, final String message) {
        if (debug) {
        }
    }

    private LogQueue(final Context context) {
        ApmLogger.log("apm_debug", "LogQueue construct begin");
        // Holds the application context rather than the caller's, since the singleton lives as
        // long as the process.
        this.context = context.getApplicationContext();
        this.handlers = new ConcurrentHashMap<>();
        this.writer = new LogWriter(this.context, this, this.queue, this.stopped);
        this.writer.start();
    }

    public void registerHandler(final String key, final LogHandler handler) {
        if (isStopped() || handler == null) {
            return;
        }
        this.handlers.put(key, handler);
    }

    LogHandler getHandler(final String type) {
        return this.handlers.get(type);
    }

    Map<String, LogHandler> getHandlers() {
        return this.handlers;
    }

    boolean enqueue(final String type, final byte[] bytes) {
        // Returns false, adding nothing, when the writer is missing, the queue is stopped, the
        // bytes are null or empty, or no handler is registered for the type.
        if (this.writer != null && !isStopped() && bytes != null && bytes.length > 0) {
            final LogHandler handler = this.getHandler(type);
            if (handler == null) {
                return false;
            }
            boolean added = false;
            synchronized (this.queue) {
                // Checked again under the lock because pause may have set the flag after the first
                // check.
                if (this.stopped.get()) {
                    return false;
                }
                // Drops the oldest entry first, so the queue never grows past 2000: at 2000
                // entries, poll removes the head and add brings the size back to 2000.
                if (this.queue.size() >= QUEUE_SLOT_SIZE) { // 移除一个
                    this.queue.poll();
                }
                added = this.queue.add(new LogEntry(type, bytes));
                this.writer.wakeUp();
            }
            return added;
        }
        return false;
    }

    boolean isStopped() {
        return this.stopped.get();
    }

    public synchronized void pause() {
        this.stopped.set(true);
        this.writer.stop();
    }

    public synchronized void resume() {
        this.stopped.set(false);
        this.writer.wakeUp();
    }
}
