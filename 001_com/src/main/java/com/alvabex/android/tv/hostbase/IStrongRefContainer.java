package com.alvabex.android.tv.hostbase;

/**
 * Keeps objects strongly referenced for the lifetime of the holder.
 */
public interface IStrongRefContainer {
    <T> T putToStrongRefContainer(T o);

    <T> void removeFromStrongRefContainer(T o);
}
