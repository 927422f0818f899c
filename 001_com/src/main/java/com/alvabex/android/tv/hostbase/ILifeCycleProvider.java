/*
 * Lets LifeCycleMonitor listeners register for, and unregister from, the provider's lifecycle
 * events.
 */
package com.alvabex.android.tv.hostbase;

public interface ILifeCycleProvider {
    void registerLifeCycleMonitor(LifeCycleMonitor listener);

    void unregisterLifeCycleMonitor(LifeCycleMonitor listener);
}
