/* Stand-in for the outside SDK class com.facebook.net.RetryInterceptManager (image request retry settings); only the members this project calls. This stand-in does not retry, so the settings are not kept. */
package com.facebook.net;

import java.io.IOException;
import java.util.List;

public final class RetryInterceptManager {
    private static final RetryInterceptManager INSTANCE = new RetryInterceptManager();

    private RetryInterceptManager() {
    }

    public static RetryInterceptManager inst() {
        return INSTANCE;
    }

    /** Turns retry on with the two lists of per-attempt timeouts in milliseconds. */
    public void open(List<Integer> firstTimeoutsMs, List<Integer> secondTimeoutsMs) {
    }

    /** A failure an interceptor throws to ask for another attempt. */
    public static class RetryWrapException extends IOException {
        public RetryWrapException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
