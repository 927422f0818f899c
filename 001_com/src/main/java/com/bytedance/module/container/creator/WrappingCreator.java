/*
 * Lets register look past a wrapper to the creator it delegates to.
 */
package com.bytedance.module.container.creator;

public interface WrappingCreator<T> {
    Creator<T> getWrapped();
}
