package com.alvabex.lightrx;

/**
 * A handle on running work: a subscription, a scheduled action or a request. Unsubscribing stops
 * further delivery or cancels the work.
 */
public interface Subscription {
  void unsubscribe();

  boolean isUnsubscribed();
}
