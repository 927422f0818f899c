/*
 * Gives one shared background scheduler: schedule wraps each action in a ScheduledAction, which is
 * also the Subscription handed back, and runs it at once on a growing thread pool or, with a
 * delay, first waits on a single timer thread. Unsubscribing sets a flag the action checks before
 * it runs, and cancels a pending wait.
 */
package com.alvabex.lightrx;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Schedulers {
  private static final Scheduler ASYNC_THREAD = new AsyncThreadScheduler();

  private Schedulers() {
  }

  /**
   * Background threads for blocking work such as network and database calls: each action gets a
   * pooled thread, and new threads are made when all are busy.
   */
  public static Scheduler asyncThread() {
    return ASYNC_THREAD;
  }

  private static final class AsyncThreadScheduler extends Scheduler {
    /**
     * With no core threads and a SynchronousQueue, execute hands the action to an idle thread or
     * starts a new one and never queues it; a thread idle for 60 s ends.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
        60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new NamedThreadFactory("lightrx-async-"));
    // Only waits out delays; the action itself is then handed to executor.
    private final ScheduledExecutorService delayer =
        Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("lightrx-delay-"));

    @Override
    public Subscription schedule(Runnable action, long delay, TimeUnit unit) {
      final ScheduledAction scheduled = new ScheduledAction(action);
      if (delay <= 0) {
        executor.execute(scheduled);
      } else {
        // Stored so unsubscribe can cancel the wait; the isUnsubscribed check covers a cancel that
        // came too late to stop the timer.
        scheduled.delayed = delayer.schedule(new Runnable() {
          @Override
          public void run() {
            if (!scheduled.isUnsubscribed()) {
              executor.execute(scheduled);
            }
          }
        }, delay, unit);
      }
      return scheduled;
    }
  }

  private static final class ScheduledAction implements Runnable, Subscription {
    private final Runnable action;
    private volatile boolean unsubscribed;
    volatile Future<?> delayed;

    ScheduledAction(Runnable action) {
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
      Future<?> f = delayed;
      if (f != null) {
        // false leaves a timer task that is already running alone; its own isUnsubscribed check
        // then drops the action.
        f.cancel(false);
      }
    }

    @Override
    public boolean isUnsubscribed() {
      return unsubscribed;
    }
  }

  private static final class NamedThreadFactory implements ThreadFactory {
    private final String prefix;
    private final AtomicInteger count = new AtomicInteger();

    NamedThreadFactory(String prefix) {
      this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
      // Names count from 1, e.g. lightrx-async-1; daemon threads don't keep the JVM from exiting.
      Thread t = new Thread(r, prefix + count.incrementAndGet());
      t.setDaemon(true);
      return t;
    }
  }
}
