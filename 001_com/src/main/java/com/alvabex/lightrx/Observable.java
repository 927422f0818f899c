package com.alvabex.lightrx;

import com.alvabex.lightrx.exceptions.Exceptions;
import com.alvabex.lightrx.functions.Action1;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A source of values that runs once per subscriber: each subscribe calls its OnSubscribe, which
 * emits onNext values and then onCompleted or onError.
 */
public class Observable<T> {
  public interface OnSubscribe<T> {
    void call(Subscriber<? super T> subscriber);
  }

  private final OnSubscribe<T> onSubscribe;

  protected Observable(OnSubscribe<T> onSubscribe) {
    this.onSubscribe = onSubscribe;
  }

  public static <T> Observable<T> create(OnSubscribe<T> f) {
    return new Observable<T>(f);
  }

  /** Emits 0L once the delay has passed, on the async thread scheduler, then completes. */
  public static Observable<Long> timer(final long delay, final TimeUnit unit) {
    return create(new OnSubscribe<Long>() {
      @Override
      public void call(final Subscriber<? super Long> subscriber) {
        subscriber.add(Schedulers.asyncThread().schedule(new Runnable() {
          @Override
          public void run() {
            subscriber.onNext(0L);
            subscriber.onCompleted();
          }
        }, delay, unit));
      }
    });
  }

  /**
   * Subscribes to this observable on the scheduler, so the OnSubscribe and what it emits
   * synchronously run there. Unsubscribing before it starts keeps it from running.
   */
  public final Observable<T> subscribeOn(final Scheduler scheduler) {
    return create(new OnSubscribe<T>() {
      @Override
      public void call(final Subscriber<? super T> subscriber) {
        subscriber.add(scheduler.schedule(new Runnable() {
          @Override
          public void run() {
            unsafeSubscribe(subscriber);
          }
        }, 0, TimeUnit.MILLISECONDS));
      }
    });
  }

  /**
   * Delivers the events to the subscriber on the scheduler, in the order they were emitted.
   * Events still waiting when the subscriber unsubscribes are dropped.
   */
  public final Observable<T> observeOn(final Scheduler scheduler) {
    return create(new OnSubscribe<T>() {
      @Override
      public void call(Subscriber<? super T> subscriber) {
        unsafeSubscribe(new ObserveOnSubscriber<T>(scheduler, subscriber));
      }
    });
  }

  /**
   * The subscriber gets at most one terminal event and is unsubscribed after it; an exception
   * thrown by its onNext is passed to its onError. Returns the subscription to cancel it.
   */
  public final Subscription subscribe(Subscriber<? super T> subscriber) {
    SafeSubscriber<T> safe = new SafeSubscriber<T>(subscriber);
    unsafeSubscribe(safe);
    return safe;
  }

  /** Like subscribe(Subscriber) for values only; an error is thrown on the thread it reaches. */
  public final Subscription subscribe(final Action1<? super T> onNext) {
    return subscribe(new Subscriber<T>() {
      @Override
      public void onNext(T t) {
        onNext.call(t);
      }

      @Override
      public void onError(Throwable e) {
        throw new IllegalStateException("Observable error with no onError handler", e);
      }

      @Override
      public void onCompleted() {
      }
    });
  }

  // Runs the OnSubscribe with no wrapping; an exception it throws goes to the subscriber's onError.
  private void unsafeSubscribe(Subscriber<? super T> subscriber) {
    try {
      onSubscribe.call(subscriber);
    } catch (Throwable e) {
      Exceptions.throwIfFatal(e);
      subscriber.onError(e);
    }
  }

  private static final class SafeSubscriber<T> extends Subscriber<T> {
    private final Subscriber<? super T> actual;
    private boolean done;

    SafeSubscriber(Subscriber<? super T> actual) {
      super(actual);
      this.actual = actual;
    }

    @Override
    public void onNext(T t) {
      if (done) {
        return;
      }
      try {
        actual.onNext(t);
      } catch (Throwable e) {
        Exceptions.throwIfFatal(e);
        onError(e);
      }
    }

    @Override
    public void onError(Throwable e) {
      if (done) {
        return;
      }
      done = true;
      try {
        actual.onError(e);
      } finally {
        unsubscribe();
      }
    }

    @Override
    public void onCompleted() {
      if (done) {
        return;
      }
      done = true;
      try {
        actual.onCompleted();
      } finally {
        unsubscribe();
      }
    }
  }

  /**
   * Queues the events and drains the queue on the scheduler. Only one drain is scheduled at a
   * time, so the events keep their order on a scheduler with several threads too.
   */
  private static final class ObserveOnSubscriber<T> extends Subscriber<T> implements Runnable {
    private static final Object NULL_VALUE = new Object();
    private static final Object COMPLETED = new Object();

    private final Scheduler scheduler;
    private final Subscriber<? super T> child;
    private final Queue<Object> queue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger wip = new AtomicInteger();

    ObserveOnSubscriber(Scheduler scheduler, Subscriber<? super T> child) {
      super(child);
      this.scheduler = scheduler;
      this.child = child;
    }

    @Override
    public void onNext(T t) {
      queue.offer(t == null ? NULL_VALUE : t);
      scheduleDrain();
    }

    @Override
    public void onError(Throwable e) {
      queue.offer(new ErrorEvent(e));
      scheduleDrain();
    }

    @Override
    public void onCompleted() {
      queue.offer(COMPLETED);
      scheduleDrain();
    }

    private void scheduleDrain() {
      if (wip.getAndIncrement() == 0) {
        scheduler.schedule(this, 0, TimeUnit.MILLISECONDS);
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
      int missed = 1;
      do {
        Object event;
        while ((event = queue.poll()) != null) {
          if (isUnsubscribed()) {
            queue.clear();
            return;
          }
          if (event == COMPLETED) {
            child.onCompleted();
          } else if (event instanceof ErrorEvent) {
            child.onError(((ErrorEvent) event).error);
          } else {
            child.onNext(event == NULL_VALUE ? null : (T) event);
          }
        }
        missed = wip.addAndGet(-missed);
      } while (missed != 0);
    }
  }

  private static final class ErrorEvent {
    final Throwable error;

    ErrorEvent(Throwable error) {
      this.error = error;
    }
  }
}
