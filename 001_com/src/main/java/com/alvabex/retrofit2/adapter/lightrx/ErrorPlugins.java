package com.alvabex.retrofit2.adapter.lightrx;

/** Where errors go that can no longer be delivered to a subscriber. */
public final class ErrorPlugins {
  private ErrorPlugins() {
  }

  /** Hands the error to the current thread's uncaught-exception handler, as an uncaught throw would. */
  public static void reportError(Throwable error) {
    Thread thread = Thread.currentThread();
    Thread.UncaughtExceptionHandler handler = thread.getUncaughtExceptionHandler();
    handler.uncaughtException(thread, error);
  }
}
