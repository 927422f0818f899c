package com.alvabex.retrofit2.adapter.lightrx;

import com.bytedance.retrofit2.CallAdapter;
import com.bytedance.retrofit2.Retrofit;
import com.bytedance.retrofit2.SsResponse;
import com.alvabex.lightrx.Observable;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;

/**
 * Lets service methods return Observable: Observable<Foo> emits the body, Observable<SsResponse<Foo>>
 * the response (an error status fails with the call's HttpResponseException) and
 * Observable<Result2<Foo>> the response or the failure as a value.
 */
public final class LightRxCallAdapterFactory extends CallAdapter.Factory {
  private LightRxCallAdapterFactory() {
  }

  /** Calls run synchronously on the thread that subscribes, with no scheduler of their own. */
  public static LightRxCallAdapterFactory create() {
    return new LightRxCallAdapterFactory();
  }

  @Override public CallAdapter<?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
    if (getRawType(returnType) != Observable.class) {
      return null;
    }
    if (!(returnType instanceof ParameterizedType)) {
      throw new IllegalStateException(
          "Observable return type must be parameterized as Observable<Foo> or Observable<? extends Foo>");
    }
    Type observableType = getParameterUpperBound((ParameterizedType) returnType);
    Class<?> rawObservableType = getRawType(observableType);

    Type responseType;
    boolean isResult = false;
    boolean isBody = false;
    if (rawObservableType == SsResponse.class) {
      if (!(observableType instanceof ParameterizedType)) {
        throw new IllegalStateException(
            "SsResponse must be parameterized as SsResponse<Foo> or SsResponse<? extends Foo>");
      }
      responseType = getParameterUpperBound((ParameterizedType) observableType);
    } else if (rawObservableType == Result2.class) {
      if (!(observableType instanceof ParameterizedType)) {
        throw new IllegalStateException(
            "Result2 must be parameterized as Result2<Foo> or Result2<? extends Foo>");
      }
      responseType = getParameterUpperBound((ParameterizedType) observableType);
      isResult = true;
    } else {
      responseType = observableType;
      isBody = true;
    }
    return new RxCallAdapter(responseType, null, false, isResult, isBody);
  }

  private static Class<?> getRawType(Type type) {
    if (type instanceof Class) {
      return (Class<?>) type;
    }
    if (type instanceof ParameterizedType) {
      return (Class<?>) ((ParameterizedType) type).getRawType();
    }
    if (type instanceof WildcardType) {
      return getRawType(((WildcardType) type).getUpperBounds()[0]);
    }
    // Type variables and generic arrays are none of the types looked for here.
    return Object.class;
  }

  private static Type getParameterUpperBound(ParameterizedType type) {
    Type parameter = type.getActualTypeArguments()[0];
    if (parameter instanceof WildcardType) {
      return ((WildcardType) parameter).getUpperBounds()[0];
    }
    return parameter;
  }
}
