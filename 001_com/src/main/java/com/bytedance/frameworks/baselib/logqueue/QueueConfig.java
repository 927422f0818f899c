/*
 * Holds static settings for the log queue: a one-time context checker consulted by isAllowed, a
 * flush that schedules work on LogBootstrap, and a UTF-8 encoding helper.
 */
package com.bytedance.frameworks.baselib.logqueue;

import android.content.Context;

import java.io.UnsupportedEncodingException;

public final class QueueConfig {

    public interface ContextChecker {
        boolean allows(final Context context);
    }

    public static class DefaultChecker implements ContextChecker {
        @Override
        public boolean allows(final Context context) {
            return false;
        }
    }

    private static boolean initialized = false;

    /**
     * Until setChecker supplies a non-null checker, isAllowed returns false for every context.
     */
    private static ContextChecker checker = new DefaultChecker();

    // 只允许设置一次
    public static void setChecker(final ContextChecker ck) {
        // A null argument still marks setup as done, which leaves DefaultChecker in place for
        // good.
        if (initialized) {
            return;
        }
        if (ck != null) {
            checker = ck;
        }
        initialized = true;
    }

    public static void flush(final Context context) {
        try {
            // Exceptions from getting the instance or scheduling are swallowed.
            LogBootstrap.getInstance(context).schedule(null, 0, 0L);
        } catch (final Exception e) {
        }
    }

    static boolean isAllowed(final Context context) {
        return checker.allows(context);
    }

    public static byte[] toUtf8Bytes(final String text) {
        try {
            // Null or empty text yields null rather than an empty array.
            return (text != null && text.length() > 0) ? text.getBytes("UTF-8") : null;
        } catch (final UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }
}
