/*
 * Wraps a task so that running it only hands it off. It is posted to the main-thread handler when
 * postToMain is true and otherwise submitted to the ThreadPlus pool. The caller returns at once
 * while the task runs later.
 */
package com.alvabex.android.common.businesslib.common.monitor.idle;

import android.os.SystemClock;

import com.bytedance.common.utility.concurrent.ThreadPlus;
import com.alvabex.android.common.businesslib.common.monitor.LaunchTraceUtils;
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;

public class ThreadSwitchRunnable implements Runnable {
	Runnable task;
	boolean postToMain;

	public ThreadSwitchRunnable(Runnable task, boolean postToMain) {
		this.task = task;
		this.postToMain = postToMain;
	}

	@Override
	public void run() {
		String log = "run: " + (SystemClock.elapsedRealtime() - LaunchTraceUtils.getAppStartTime());
		if (postToMain) {
			MainThreadHandler.getHandler().post(new Runnable() {
				@Override
				public void run() {
					task.run();
				}
			});
		} else {
			ThreadPlus.submitRunnable(new Runnable() {
				@Override
				public void run() {
					task.run();
				}
			});
		}
	}
}
