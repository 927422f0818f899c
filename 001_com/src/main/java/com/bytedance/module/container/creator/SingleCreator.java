package com.bytedance.module.container.creator;

/**
 * Marks a creator that is one of several implementations of its key. register gathers these in
 * one MultiCreator per key instead of letting the last one replace the others.
 */
public interface SingleCreator<T> extends Creator<T> {
}
