package com.alvabex.lightrx.functions;

/** An action taking one argument. */
public interface Action1<T> {
  void call(T t);
}
