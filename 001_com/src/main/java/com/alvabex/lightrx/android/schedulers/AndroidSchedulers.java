/*
 * Gives one scheduler bound to the main looper: each action is wrapped in a ScheduledAction,
 * posted through a Handler, and the same object is returned as its Subscription.
 */
package com.alvabex.lightrx.android.schedulers;

import android.os.Handler;
import android.os.Looper;

import com.alvabex.lightrx.Scheduler;
import com.alvabex.lightrx.Subscription;

import java.util.concurrent.TimeUnit;

public final class AndroidSchedulers {
  private static final Scheduler MAIN_THREAD = new HandlerScheduler(new Handler(Looper.getMainLooper()));

  private AndroidSchedulers() {
  }

  /** Posts actions to the main looper, also when called on the main thread. */
  public static Scheduler mainThread() {
    return MAIN_THREAD;
  }

  private static final class HandlerScheduler extends Scheduler {
    private final Handler handler;

    HandlerScheduler(Handler handler) {
      this.handler = handler;
    }

    @Override
    public Subscription schedule(Runnable action, long delay, TimeUnit unit) {
      final ScheduledAction scheduled = new ScheduledAction(handler, action);
      // The delay is turned into ms, e.g. 2 SECONDS becomes 2000; a delay of 0 still goes to the
      // back of the message queue rather than running now.
      handler.postDelayed(scheduled, unit.toMillis(delay));
      return scheduled;
    }
  }

  private static final class ScheduledAction implements Runnable, Subscription {
    private final Handler handler;
    private final Runnable action;
    private volatile boolean unsubscribed;

    ScheduledAction(Handler handler, Runnable action) {
      this.handler = handler;
      this.action = action;
    }

    @Override
    public void run() {
      if (!unsubscribed) {
        action.run();
      }
    }

    @Override
    public void unsubscribe() {
      unsubscribed = true;
      // Removing the post takes it off the queue; the flag makes run skip the action if the post
      // was already being dispatched.
      handler.removeCallbacks(this);
    }

    @Override
    public boolean isUnsubscribed() {
      return unsubscribed;
    }
  }
}
