/*
 * Turns a stream of whole HTTP responses into a stream of their bodies. call wraps each subscriber
 * in a BodySubscriber and hands it to the source, which emits SsResponse values. A successful
 * response passes on its body, and any other response ends the stream with an HttpException. A
 * done flag, set only on that error path, keeps the source's later completion or error from
 * reaching the subscriber after it has already ended.
 */
package com.alvabex.retrofit2.adapter.lightrx;

import com.bytedance.retrofit2.SsResponse;
import com.alvabex.lightrx.Observable;
import com.alvabex.lightrx.Subscriber;
import com.alvabex.lightrx.exceptions.CompositeException;
import com.alvabex.lightrx.exceptions.Exceptions;

final class BodyOnSubscribe<T> implements Observable.OnSubscribe<T> {
  private final Observable.OnSubscribe<SsResponse<T>> source;

  BodyOnSubscribe(Observable.OnSubscribe<SsResponse<T>> source) {
    this.source = source;
  }

  @Override public void call(Subscriber<? super T> subscriber) {
    source.call(new BodySubscriber<T>(subscriber));
  }

  private static class BodySubscriber<R> extends Subscriber<SsResponse<R>> {
    private final Subscriber<? super R> downstream;
    private boolean done;

    BodySubscriber(Subscriber<? super R> downstream) {
      super(downstream);
      this.downstream = downstream;
    }

    @Override public void onNext(SsResponse<R> response) {
      if (response.isSuccessful()) {
        downstream.onNext(response.body());
      } else {
        // Set before the error is delivered, so a later onCompleted from the source is dropped and
        // a later onError is reported instead of forwarded.
        done = true;
        Throwable t = new HttpException(response);
        try {
          downstream.onError(t);
        } catch (Throwable inner) {
          Exceptions.throwIfFatal(inner);
          ErrorPlugins.reportError(new CompositeException(t, inner));
        }
      }
    }

    @Override public void onError(Throwable throwable) {
      if (!done) {
        downstream.onError(throwable);
      } else {
        // This should never happen! onNext handles and forwards errors automatically.
        Throwable broken = new AssertionError(
            "This should never happen! Report as a Retrofit bug with the full stacktrace.");
        broken.initCause(throwable);
        ErrorPlugins.reportError(broken);
      }
    }

    @Override public void onCompleted() {
      if (!done) {
        downstream.onCompleted();
      }
    }
  }
}
