package com.alvabex.android.foundation.image;

/**
 * What FrescoUtilsImpl's thread factories give their threads instead of the pool's bare worker; it
 * runs the worker as it is.
 */
public class RunnableWrapper implements Runnable {
    private final Runnable runnable;

    public RunnableWrapper(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
