package com.alvabex.android.common.businesslib.common.misc;

/**
 * Lazily creates one instance. The arguments of the first get are passed to create; later calls
 * return that instance and ignore their arguments.
 */
public abstract class SingletonFactory<T> {
    private volatile T instance;

    protected abstract T create(Object... args);

    public final T get(Object... args) {
        if (instance == null) {
            synchronized (this) {
                if (instance == null) {
                    instance = create(args);
                }
            }
        }
        return instance;
    }
}
