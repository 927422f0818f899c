/* Stand-in for the outside SDK class com.facebook.net.RetryInterceptManager (image request retry settings); only the members this project calls. It records the settings; this stand-in does not retry. */
package com.facebook.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RetryInterceptManager {
    private static final RetryInterceptManager INSTANCE = new RetryInterceptManager();

    private volatile boolean opened;
    private volatile List<Integer> firstTimeoutsMs = Collections.emptyList();
    private volatile List<Integer> secondTimeoutsMs = Collections.emptyList();

    private RetryInterceptManager() {
    }

    public static RetryInterceptManager inst() {
        return INSTANCE;
    }

    /** Turns retry on with the two lists of per-attempt timeouts in milliseconds. */
    public void open(List<Integer> firstTimeoutsMs, List<Integer> secondTimeoutsMs) {
        this.firstTimeoutsMs = firstTimeoutsMs == null ? Collections.<Integer>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(firstTimeoutsMs));
        this.secondTimeoutsMs = secondTimeoutsMs == null ? Collections.<Integer>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(secondTimeoutsMs));
        this.opened = true;
    }

    /** A failure an interceptor throws to ask for another attempt. */
    public static class RetryWrapException extends IOException {
        public RetryWrapException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
