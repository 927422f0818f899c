package com.alvabex.storage.sp.item;

/**
 * One named entry of a settings store.
 */
public interface IItem<T> {
    String getKey();

    T get();
}
