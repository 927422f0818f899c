package com.alvabex.lightrx;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the values of an Observable, then at most one of onError or onCompleted. It is also the
 * subscription: unsubscribing it unsubscribes everything added to it.
 */
public abstract class Subscriber<T> implements Subscription {
  private final SubscriptionList subscriptions;

  protected Subscriber() {
    this.subscriptions = new SubscriptionList();
  }

  /**
   * Shares the subscriptions of the given subscriber, so unsubscribing either one unsubscribes
   * both. Used by subscribers that sit in front of another one and forward to it.
   */
  protected Subscriber(Subscriber<?> subscriber) {
    this.subscriptions = subscriber.subscriptions;
  }

  public abstract void onNext(T t);

  public abstract void onError(Throwable e);

  public abstract void onCompleted();

  /** Added after unsubscribe, s is unsubscribed at once. */
  public final void add(Subscription s) {
    subscriptions.add(s);
  }

  @Override
  public final void unsubscribe() {
    subscriptions.unsubscribe();
  }

  @Override
  public final boolean isUnsubscribed() {
    return subscriptions.isUnsubscribed();
  }

  private static final class SubscriptionList implements Subscription {
    private List<Subscription> list;
    private volatile boolean unsubscribed;

    void add(Subscription s) {
      if (!unsubscribed) {
        synchronized (this) {
          if (!unsubscribed) {
            if (list == null) {
              list = new ArrayList<>(4);
            }
            list.add(s);
            return;
          }
        }
      }
      s.unsubscribe();
    }

    @Override
    public void unsubscribe() {
      List<Subscription> toUnsubscribe;
      synchronized (this) {
        if (unsubscribed) {
          return;
        }
        unsubscribed = true;
        toUnsubscribe = list;
        list = null;
      }
      if (toUnsubscribe != null) {
        for (Subscription s : toUnsubscribe) {
          s.unsubscribe();
        }
      }
    }

    @Override
    public boolean isUnsubscribed() {
      return unsubscribed;
    }
  }
}
