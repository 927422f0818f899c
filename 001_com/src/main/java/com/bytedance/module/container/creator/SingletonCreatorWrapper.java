/*
 * Wraps a Creator and caches the first non-null result it produces, using double-checked locking
 * so the wrapped creator runs once under concurrent calls.
 */
package com.bytedance.module.container.creator;

public class SingletonCreatorWrapper<T> implements Creator<T>, WrappingCreator<T> {

    private Creator<T> mWrapped;

    /**
     * Volatile so other threads see a fully published instance.
     */
    private volatile T mInstance;

    public SingletonCreatorWrapper(Creator<T> creator) {
        mWrapped = creator;
    }

    @Override
    public T get(Object... params) {
        // Parameters of later calls are ignored once an instance is cached. A null result is
        // retried on the next call.
        if (mInstance == null) {
            synchronized (this) {
                if (mInstance == null) {
                    mInstance = mWrapped.get(params);
                }
            }
        }
        return mInstance;
    }

    @Override
    public Class<T> getKey() {
        return mWrapped.getKey();
    }

    @Override
    public Creator<T> getWrapped() {
        // Delegates to a nested wrapper's getWrapped, so register's SingleCreator check sees
        // through stacked wrappers.
        return mWrapped instanceof WrappingCreator ? ((WrappingCreator<T>) mWrapped).getWrapped() : mWrapped;
    }
}
