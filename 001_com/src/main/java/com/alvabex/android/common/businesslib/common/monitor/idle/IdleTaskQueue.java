/*
 * Holds tasks queued during startup and releases them one at a time when the main looper goes
 * idle. enqueue appends to a shared list and, once launch has started, starts a single chain: a
 * delayed post registers a one-shot idle handler, which runs the head task and then posts the next
 * pass. The scheduled flag, guarded by the list's lock, resets when the list drains.
 */
package com.alvabex.android.common.businesslib.common.monitor.idle;

import android.os.Looper;
import android.os.MessageQueue;

import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.monitor.StartupMonitor;
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;

import java.util.ArrayList;
import java.util.List;

public class IdleTaskQueue {
	private static final List<ThreadSwitchRunnable> pendingTasks = new ArrayList<>();
	private static boolean scheduled = false;

	public static void enqueue(Runnable task, boolean postToMain) {
		if (task == null) return;
		synchronized (pendingTasks) {
			pendingTasks.add(new ThreadSwitchRunnable(task, postToMain));
		}
		// Before launch starts, tasks only pile up until something calls startIdleScheduling.
		if (StartupMonitor.isLaunchStarted()) {
			startIdleScheduling();
		}
	}

	public static void startIdleScheduling() {
		synchronized (pendingTasks) {
			if (!scheduled) {
				scheduled = true;
				postIdleHandler(true);
			}
		}
	}

	// Waits the configured delay, then runs the next task once the main looper is idle
	private static void postIdleHandler(boolean first) {
		// The first pass waits qualityDelayLaunchFirstDelayTime and later passes wait
		// idleTaskDelay, both in milliseconds for postDelayed.
		final long postToIdleQueueDelay = first ? AppSettings.getInstance().qualityDelayLaunchFirstDelayTime.get().intValue()
			: AppSettings.getInstance().idleTaskDelay.get().intValue();
		MainThreadHandler.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
					@Override
					public boolean queueIdle() {
						runNextTask();
						// Returning false drops the handler after one call, so each pass
						// dispatches at most one task.
						return false;
					}
				});
			}
		}, postToIdleQueueDelay);
	}

	public static void runNextTask() {
		synchronized (pendingTasks) {
			if (pendingTasks.isEmpty()) {
				// The next enqueue then restarts the chain, which again waits the first-pass
				// delay.
				scheduled = false;
				return;
			}
			Runnable next = pendingTasks.remove(0);
			next.run();
		}
		postIdleHandler(false);
	}
}
