package com.bytedance.module.container;

import com.bytedance.module.container.creator.Creator;

import java.util.List;

/**
 * A module as the container sees it: the creators it adds to AppServiceManager (services) and
 * to ServiceRegistry (providers). Either list may be null.
 */
public interface c {
    List<Creator<?>> getModuleProviders();

    List<Creator<?>> getModuleServices();
}
