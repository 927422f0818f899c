package com.alvabex.retrofit2.adapter.lightrx;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.ExpandCallback;
import com.bytedance.retrofit2.RequestBuilder;
import com.bytedance.retrofit2.SsResponse;
import com.alvabex.lightrx.Observable;
import com.alvabex.lightrx.Subscriber;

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
    final Call<T> call = this.call.clone();
    subscriber.add(new CallSubscription(call));
    call.enqueue(new ExpandCallback<T>() {
      @Override public void onAsyncPreRequest(RequestBuilder requestBuilder) {
      }

      @Override public void onAsyncResponse(Call<T> call, SsResponse<T> response) {
      }

      @Override public void onResponse(Call<T> call, SsResponse<T> response) {
        CallExecuteOnSubscribe.deliverResponse(subscriber, response);
      }

      @Override public void onFailure(Call<T> call, Throwable throwable) {
        // A failure after unsubscribe is the cancel itself, or no longer wanted.
        if (!subscriber.isUnsubscribed()) {
          CallExecuteOnSubscribe.deliverError(subscriber, throwable);
        }
      }
    });
  }
}
