package com.bytedance.frameworks.baselib.logqueue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Runs flushes of the registered log handlers on a background thread, when QueueConfig's checker
 * allows the context.
 */
public final class LogBootstrap {

    private static volatile LogBootstrap instance;

    private final Context context;
    private final Handler handler;

    /**
     * Only the first caller's context is used.
     */
    public static LogBootstrap getInstance(final Context context) {
        if (instance == null) {
            synchronized (LogBootstrap.class) {
                if (instance == null) {
                    instance = new LogBootstrap(context);
                }
            }
        }
        return instance;
    }

    private LogBootstrap(final Context context) {
        this.context = context.getApplicationContext();
        final HandlerThread thread = new HandlerThread("LogBootstrap");
        thread.start();
        this.handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                flushHandlers();
            }
        };
    }

    /**
     * Schedules a flush after delayMillis; obj and what travel with the message.
     */
    public void schedule(final Object obj, final int what, final long delayMillis) {
        handler.sendMessageDelayed(handler.obtainMessage(what, obj), delayMillis);
    }

    private void flushHandlers() {
        if (!QueueConfig.isAllowed(context)) {
            LogQueue.logDebug("flush not allowed");
            return;
        }
        for (final LogHandler logHandler : LogQueue.getInstance(context).getHandlers().values()) {
            try {
                logHandler.flush();
            } catch (final Throwable t) {
                LogQueue.logDebug("flush failed: " + t);
            }
        }
    }
}
