package com.alvabex.retrofit2.adapter.lightrx;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.ExpandCallback;
import com.bytedance.retrofit2.RequestBuilder;
import com.bytedance.retrofit2.SsResponse;
import com.alvabex.lightrx.Observable;
import com.alvabex.lightrx.Subscriber;
import com.alvabex.lightrx.exceptions.CompositeException;
import com.alvabex.lightrx.exceptions.Exceptions;

/**
 * Queues the call and emits its response, then completes, all on the client's worker thread. A
 * failure to get a response, or an HTTP error status (HttpResponseException), is delivered as
 * onError.
 */
final class CallEnqueueOnSubscribe<T> implements Observable.OnSubscribe<SsResponse<T>> {
  private final Call<T> call;

  CallEnqueueOnSubscribe(Call<T> call) {
    this.call = call;
  }

  @Override public void call(final Subscriber<? super SsResponse<T>> subscriber) {
    subscriber.add(new CallSubscription(call));
    call.enqueue(new ExpandCallback<T>() {
      @Override public void onAsyncPreRequest(RequestBuilder requestBuilder) {
      }

      @Override public void onAsyncResponse(Call<T> call, SsResponse<T> response) {
      }

      @Override public void onResponse(Call<T> call, SsResponse<T> response) {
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

      @Override public void onFailure(Call<T> call, Throwable throwable) {
        // A failure after unsubscribe is the cancel itself, or no longer wanted.
        if (!subscriber.isUnsubscribed()) {
          deliverError(subscriber, throwable);
        }
      }
    });
  }

  private static void deliverError(Subscriber<?> subscriber, Throwable t) {
    try {
      subscriber.onError(t);
    } catch (Throwable inner) {
      Exceptions.throwIfFatal(inner);
      ErrorPlugins.reportError(new CompositeException(t, inner));
    }
  }
}
