package com.alvabex.android.common.businesslib.common.misc;

import android.os.Handler;

import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds tasks until start, then posts them on the main handler, in the order added, after the
 * given delay. A task added once the queue has started is posted straight away with the same
 * delay.
 */
public class DelayedTaskQueue {
    private final List<Runnable> tasks = new ArrayList<>();
    private boolean started;
    private long delay;

    public synchronized void add(Runnable task) {
        if (started) {
            MainThreadHandler.getHandler().postDelayed(task, delay);
        } else {
            tasks.add(task);
        }
    }

    public synchronized void remove(Runnable task) {
        tasks.remove(task);
    }

    /**
     * Later calls post nothing more, since the held tasks have already been handed over; they
     * only change the delay of tasks added afterwards.
     */
    public synchronized void start(long delayMs) {
        started = true;
        delay = delayMs;
        Handler handler = MainThreadHandler.getHandler();
        for (Runnable task : tasks) {
            handler.postDelayed(task, delayMs);
        }
        tasks.clear();
    }
}
