package com.alvabex.jupiter;

/**
 * One-shot flags, each cleared by the first reader that acts on it.
 */
public class JupiterFlags {
    /**
     * While set, a cookie read holds the CookieManager's lock; the first such read clears it, so
     * only the first cookie read of the process is serialised.
     */
    public static volatile boolean lockCookieManager = true;
}
