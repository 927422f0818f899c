/*
 * Holds one process-wide map from service name to creator, read through contains and get; the map
 * is a ConcurrentHashMap, so lookups from any thread need no lock.
 */
package com.bytedance.module.container;

import com.bytedance.module.container.creator.Creator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creators by service name, for keys whose Service2 annotation gives a name.
 */
public class ServiceNameRegistry {

    private static final ServiceNameRegistry sInstance = new ServiceNameRegistry();

    /**
     * A ConcurrentHashMap refuses null keys, so contains(null) or get(null) throws
     * NullPointerException instead of returning false or null.
     */
    private final Map<String, Creator<?>> mCreators = new ConcurrentHashMap<>();

    public static ServiceNameRegistry getInstance() {
        return sInstance;
    }

    public boolean contains(String name) {
        return mCreators.containsKey(name);
    }

    public Creator<?> get(String name) {
        return mCreators.get(name);
    }
}
