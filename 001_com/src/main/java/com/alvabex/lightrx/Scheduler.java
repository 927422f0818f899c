package com.alvabex.lightrx;

import java.util.concurrent.TimeUnit;

/** Runs actions on some thread or threads. */
public abstract class Scheduler {
  /**
   * Runs action once after the delay (0 for as soon as possible). Unsubscribing the result before
   * the action starts keeps it from running.
   */
  public abstract Subscription schedule(Runnable action, long delay, TimeUnit unit);
}
