package com.bytedance.module.container.creator;

/**
 * Makes the service registered under getKey. AppServiceManager keeps one creator per key.
 */
public interface Creator<T> {
    T get(Object... params);

    Class<T> getKey();
}
