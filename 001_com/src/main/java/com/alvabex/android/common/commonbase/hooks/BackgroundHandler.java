/*
 * Lazily creates one background-priority HandlerThread and a Handler on its looper, both under the
 * class lock, so every caller of getHandler or getOrCreateThread shares the same thread and
 * handler.
 */
package com.alvabex.android.common.commonbase.hooks;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class BackgroundHandler {
    private static volatile HandlerThread thread;
    private static volatile Handler handler;

    /**
     * HandlerThread that ignores repeated start() calls.
     */
    private static class StartOnceHandlerThread extends HandlerThread {
        private volatile boolean started = false;

        public StartOnceHandlerThread(String name, int priority) {
            super(name, priority);
        }

        /**
         * A second start on a plain Thread throws IllegalThreadStateException; this guard turns
         * extra calls into no-ops.
         */
        @Override
        public synchronized void start() {
            if (started) {
                return;
            }

            started = true;
            super.start();
        }
    }

    public static Handler getHandler() {
        synchronized (BackgroundHandler.class) {
            if (handler == null) {
                getOrCreateThread();
            }

            return handler;
        }
    }

    public static HandlerThread getOrCreateThread() {
        synchronized (BackgroundHandler.class) {
            if (thread == null) {
                thread = new StartOnceHandlerThread("ott-back-handler", Process.THREAD_PRIORITY_BACKGROUND);
                thread.start();

                // getLooper blocks until the new thread has prepared its looper, so the handler is
                // bound before the lock is released.
                handler = new Handler(thread.getLooper());
            }

            return thread;
        }
    }

}
