package com.alvabex.retrofit2.adapter.lightrx;

import com.bytedance.retrofit2.SsResponse;

/** A response whose status is not 2xx, delivered as an error where only bodies are emitted. */
public final class HttpException extends RuntimeException {
  private final transient SsResponse<?> response;

  public HttpException(SsResponse<?> response) {
    super("HTTP " + response.code());
    this.response = response;
  }

  public int code() {
    return response.code();
  }

  public SsResponse<?> response() {
    return response;
  }
}
