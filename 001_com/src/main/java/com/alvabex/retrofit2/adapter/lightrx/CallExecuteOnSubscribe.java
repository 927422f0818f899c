package com.alvabex.retrofit2.adapter.lightrx;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.SsResponse;
import com.alvabex.lightrx.Observable;
import com.alvabex.lightrx.Subscriber;
import com.alvabex.lightrx.exceptions.CompositeException;
import com.alvabex.lightrx.exceptions.Exceptions;

/**
 * Runs the call on the subscribing thread and emits its response, then completes. A failure to get
 * a response, or an HTTP error status (HttpResponseException), is delivered as onError.
 */
final class CallExecuteOnSubscribe<T> implements Observable.OnSubscribe<SsResponse<T>> {
  private final Call<T> call;

  CallExecuteOnSubscribe(Call<T> call) {
    this.call = call;
  }

  @Override public void call(Subscriber<? super SsResponse<T>> subscriber) {
    // A Call runs only once, so each subscriber gets its own copy.
    Call<T> call = this.call.clone();
    subscriber.add(new CallSubscription(call));

    SsResponse<T> response;
    try {
      response = call.execute();
    } catch (Throwable t) {
      Exceptions.throwIfFatal(t);
      // Call.execute throws an I/O failure as it is, undeclared, as enqueue reports it.
      if (!subscriber.isUnsubscribed()) {
        deliverError(subscriber, t);
      }
      return;
    }

    deliverResponse(subscriber, response);
  }

  /** Emits the response, then completes, unless the subscriber has gone; CallEnqueueOnSubscribe shares it. */
  static <R> void deliverResponse(Subscriber<? super R> subscriber, R response) {
    if (subscriber.isUnsubscribed()) {
      return;
    }
    boolean terminated = false;
    try {
      subscriber.onNext(response);
      if (!subscriber.isUnsubscribed()) {
        terminated = true;
        subscriber.onCompleted();
      }
    } catch (Throwable t) {
      Exceptions.throwIfFatal(t);
      if (terminated) {
        ErrorPlugins.reportError(t);
      } else if (!subscriber.isUnsubscribed()) {
        deliverError(subscriber, t);
      }
    }
  }

  static void deliverError(Subscriber<?> subscriber, Throwable t) {
    try {
      subscriber.onError(t);
    } catch (Throwable inner) {
      Exceptions.throwIfFatal(inner);
      ErrorPlugins.reportError(new CompositeException(t, inner));
    }
  }
}
