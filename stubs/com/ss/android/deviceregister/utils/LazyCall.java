/* Stand-in for the outside SDK class com.ss.android.deviceregister.utils.LazyCall (computes a value once, on first get, and keeps it); only the members this project calls. */
package com.ss.android.deviceregister.utils;

public abstract class LazyCall<T> {
    private volatile boolean done;
    private T value;

    protected LazyCall() {
    }

    protected abstract T compute(Object... args);

    /** The args of the first call are the ones used; later calls return the kept value. */
    public T get(Object... args) {
        if (!done) {
            synchronized (this) {
                if (!done) {
                    value = compute(args);
                    done = true;
                }
            }
        }
        return value;
    }
}
