package com.bytedance.module.container.creator;

/**
 * Returns the instance it was given on every call. The params are ignored.
 */
public class InstanceCreator<T> implements Creator<T> {

    private final T mInstance;

    private final Class<T> mKey;

    public InstanceCreator(T instance, Class<T> key) {
        mInstance = instance;
        mKey = key;
    }

    @Override
    public T get(Object... params) {
        return mInstance;
    }

    @Override
    public Class<T> getKey() {
        return mKey;
    }
}
