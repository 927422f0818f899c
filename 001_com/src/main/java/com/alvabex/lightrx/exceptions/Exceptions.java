package com.alvabex.lightrx.exceptions;

public final class Exceptions {
  private Exceptions() {
  }

  /**
   * Rethrows errors no code should go on after (VirtualMachineError such as OutOfMemoryError, and
   * LinkageError); anything else returns so the caller can deliver it.
   */
  public static void throwIfFatal(Throwable t) {
    if (t instanceof VirtualMachineError) {
      throw (VirtualMachineError) t;
    }
    if (t instanceof LinkageError) {
      throw (LinkageError) t;
    }
  }
}
