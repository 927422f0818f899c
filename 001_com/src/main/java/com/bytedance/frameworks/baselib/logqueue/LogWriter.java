package com.bytedance.frameworks.baselib.logqueue;

import android.content.Context;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drains the queue on its own thread, passing each entry to the handler of its type. It waits
 * while the queue is empty or paused; entries left while paused stay queued.
 */
final class LogWriter implements Runnable {

    private final Context context;
    private final LogQueue logQueue;
    private final LinkedList<LogEntry> queue;
    private final AtomicBoolean stopped;
    private Thread thread;

    LogWriter(final Context context, final LogQueue logQueue, final LinkedList<LogEntry> queue,
              final AtomicBoolean stopped) {
        this.context = context;
        this.logQueue = logQueue;
        this.queue = queue;
        this.stopped = stopped;
    }

    synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(this, "LogQueueWriter");
        thread.start();
    }

    /**
     * Makes the thread see the paused flag; it then waits until wakeUp after a resume.
     */
    void stop() {
        wakeUp();
    }

    void wakeUp() {
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            final LogEntry entry;
            synchronized (queue) {
                while (stopped.get() || queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (final InterruptedException e) {
                        return;
                    }
                }
                entry = queue.poll();
            }
            final LogHandler handler = logQueue.getHandler(entry.type);
            if (handler == null) {
                LogQueue.logDebugWithTag(entry.type, "no handler, log dropped");
                continue;
            }
            try {
                handler.handle(entry.type, entry.data);
            } catch (final Throwable t) {
                LogQueue.logDebugWithTag(entry.type, "handle failed: " + t);
            }
        }
    }
}
