/*
 * Keeps a second process-wide map from a service class to its Creator, filled by ModuleInfo with
 * module providers. The registration rule matches AppServiceManager.register: SingleCreators, and
 * wrappers around one, are collected under one MultiCreator per key, and any other creator
 * replaces the entry.
 */
package com.bytedance.module.container;

import com.bytedance.module.container.creator.Creator;
import com.bytedance.module.container.creator.MultiCreator;
import com.bytedance.module.container.creator.SingleCreator;
import com.bytedance.module.container.creator.WrappingCreator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistry {
    static final boolean DEBUG = BuildConfig.DEBUG;

    /**
     * Null keys are rejected by register, since a ConcurrentHashMap cannot hold them.
     */
    private static final Map<Class<?>, Creator<?>> serviceMap = new ConcurrentHashMap<>();

    private static RegistryListener hook = new RegistryListener() {
    };

    public static void register(Creator<?> creator) {
        if (creator == null) {
            return;
        }

        Class<?> key = creator.getKey();

        if (key == null) {
            return;
        }

        // these creators are collected under one MultiCreator per key, all others replace the entry
        if (creator instanceof SingleCreator
                || (creator instanceof WrappingCreator && ((WrappingCreator) creator).getWrapped() instanceof SingleCreator)) {
            // Locked so concurrent registrations for one key share a single MultiCreator rather
            // than overwriting each other's.
            synchronized (serviceMap) {
                MultiCreator multiCreator;
                Creator<?> oldCreator = serviceMap.get(key);
                // A non-multi entry already under the key is replaced and lost.
                if (oldCreator instanceof MultiCreator) {
                    multiCreator = (MultiCreator) oldCreator;
                } else {
                    multiCreator = new MultiCreator<>(key);
                    serviceMap.put(key, multiCreator);
                }
                multiCreator.add(creator);
            }
        } else {
            serviceMap.put(key, creator);
        }
        if (DEBUG) {
            String message = "register: key = " + key;
        }
    }


    public interface RegistryListener {
    }
}
