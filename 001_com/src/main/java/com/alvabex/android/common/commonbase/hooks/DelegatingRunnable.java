package com.alvabex.android.common.commonbase.hooks;

import android.os.Process;

/**
 * Runs the wrapped task at the lowest thread priority, then gives the thread its old priority
 * back, so a low-priority task does not compete with launch work on a shared thread.
 */
public class DelegatingRunnable implements Runnable {
    private final Runnable task;

    public DelegatingRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        int tid = Process.myTid();
        int oldPriority = Process.getThreadPriority(tid);
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
        try {
            task.run();
        } finally {
            Process.setThreadPriority(oldPriority);
        }
    }
}
