/*
 * Builds the observable that a call is adapted into. Flags fixed at construction choose how the
 * call runs and what each emitted item looks like, and an optional scheduler sets where
 * subscription happens.
 */
package com.alvabex.retrofit2.adapter.lightrx;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.CallAdapter;
import com.bytedance.retrofit2.SsResponse;
import com.alvabex.lightrx.Observable;
import com.alvabex.lightrx.Scheduler;

import java.lang.reflect.Type;

final class RxCallAdapter implements CallAdapter<Object> {
  private final Type responseType;
  private final Scheduler scheduler;
  private final boolean isAsync;
  private final boolean isResult;
  private final boolean isBody;

  RxCallAdapter(Type responseType, Scheduler scheduler, boolean isAsync, boolean isResult,
      boolean isBody) {
    this.responseType = responseType;
    this.scheduler = scheduler;
    this.isAsync = isAsync;
    this.isResult = isResult;
    this.isBody = isBody;
  }

  @Override public Type responseType() {
    return responseType;
  }

  @SuppressWarnings("unchecked")
  @Override public <R> Object adapt(Call<R> call) {
    // isAsync picks the enqueue-based source; otherwise the call runs through the execute-based
    // source.
    Observable.OnSubscribe<SsResponse<R>> responseCallback =
        isAsync ? new CallEnqueueOnSubscribe<>(call) : new CallExecuteOnSubscribe<>(call);

    Observable.OnSubscribe<?> func;
    // isResult is checked first, so it wins when both flags are true; with neither flag set the
    // observable emits the raw SsResponse objects.
    if (isResult) {
      func = new ResultOnSubscribe<>((Observable.OnSubscribe<SsResponse<R>>) responseCallback);
    } else if (isBody) {
      func = new BodyOnSubscribe<R>((Observable.OnSubscribe<SsResponse<R>>) responseCallback);
    } else {
      func = responseCallback;
    }

    Observable<?> observable = Observable.create(func);

    // A null scheduler returns the observable without subscribeOn.
    if (scheduler != null) {
      return observable.subscribeOn(scheduler);
    }
    return observable;
  }
}
