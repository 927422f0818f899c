package com.alvabex.retrofit2.adapter.lightrx;

import com.bytedance.retrofit2.SsResponse;

/** The outcome of one call: the response, whatever its status, or the error that kept it from coming. */
public final class Result2<T> {
  private final SsResponse<T> response;
  private final Throwable error;

  private Result2(SsResponse<T> response, Throwable error) {
    this.response = response;
    this.error = error;
  }

  public static <T> Result2<T> from(SsResponse<T> response) {
    return new Result2<>(response, null);
  }

  public static <T> Result2<T> error(Throwable error) {
    return new Result2<>(null, error);
  }

  /** Null for an error result. */
  public SsResponse<T> response() {
    return response;
  }

  /** Null when a response came, even one with an error status. */
  public Throwable error() {
    return error;
  }

  public boolean isError() {
    return error != null;
  }
}
