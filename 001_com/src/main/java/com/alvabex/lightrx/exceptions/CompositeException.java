package com.alvabex.lightrx.exceptions;

/**
 * Several errors that happened together, e.g. an error and the failure of the onError that was
 * given it. The first is the cause, the others are added as suppressed.
 */
public final class CompositeException extends RuntimeException {
  public CompositeException(Throwable... exceptions) {
    super(exceptions.length + " exceptions occurred.", exceptions.length > 0 ? exceptions[0] : null);
    for (int i = 1; i < exceptions.length; i++) {
      addSuppressed(exceptions[i]);
    }
  }
}
