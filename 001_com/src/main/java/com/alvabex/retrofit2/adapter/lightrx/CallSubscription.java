/*
 * Ties a subscriber to its own cloned call, so that unsubscribing cancels the request.
 */
package com.alvabex.retrofit2.adapter.lightrx;

import com.bytedance.retrofit2.Call;
import com.alvabex.lightrx.Subscription;

/** Cancels the call when unsubscribed. */
final class CallSubscription implements Subscription {
  private final Call<?> call;
  /**
   * Volatile, so checks from other threads see it.
   */
  private volatile boolean unsubscribed;

  CallSubscription(Call<?> call) {
    this.call = call;
  }

  @Override public void unsubscribe() {
    unsubscribed = true;
    call.cancel();
  }

  @Override public boolean isUnsubscribed() {
    return unsubscribed;
  }
}
