/*
 * Wraps every outcome of a response source as a Result2 value, so subscribers get failures as
 * items and not through onError. Each response becomes a Result2.from item, and a source error
 * becomes one Result2.error item followed by completion.
 */
package com.alvabex.retrofit2.adapter.lightrx;

import com.bytedance.retrofit2.SsResponse;
import com.alvabex.lightrx.Observable;
import com.alvabex.lightrx.Subscriber;
import com.alvabex.lightrx.exceptions.CompositeException;
import com.alvabex.lightrx.exceptions.Exceptions;

final class ResultOnSubscribe<T> implements Observable.OnSubscribe<Result2<T>> {
  private final Observable.OnSubscribe<SsResponse<T>> source;

  ResultOnSubscribe(Observable.OnSubscribe<SsResponse<T>> source) {
    this.source = source;
  }

  @Override public void call(Subscriber<? super Result2<T>> subscriber) {
    source.call(new ResultSubscriber<T>(subscriber));
  }

  private static class ResultSubscriber<R> extends Subscriber<SsResponse<R>> {
    private final Subscriber<? super Result2<R>> downstream;

    ResultSubscriber(Subscriber<? super Result2<R>> downstream) {
      super(downstream);
      this.downstream = downstream;
    }

    @Override public void onNext(SsResponse<R> response) {
      downstream.onNext(Result2.from(response));
    }

    @Override public void onError(Throwable throwable) {
      // If delivering the error item throws, that new throwable goes to onError and completion is
      // skipped. If onError throws as well, fatal errors are rethrown and anything else is
      // reported combined with the first throwable.
      try {
        downstream.onNext(Result2.<R>error(throwable));
      } catch (Throwable t) {
        try {
          downstream.onError(t);
        } catch (Throwable inner) {
          Exceptions.throwIfFatal(inner);
          ErrorPlugins.reportError(new CompositeException(t, inner));
        }
        return;
      }
      downstream.onCompleted();
    }

    @Override public void onCompleted() {
      downstream.onCompleted();
    }
  }
}
