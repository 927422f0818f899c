package com.veldavia.builddependencies.dependency;

import android.app.Application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Services that the business plugin provides to the host, by interface, and the long connection the
 * launch registers. getService returns null until the service is registered, so callers treat null
 * as "plugin not loaded yet".
 */
public class ServiceManager {

    private static Application sApplication;

    private static final Map<Class<?>, Object> sServices = new ConcurrentHashMap<>();

    public static void setApplication(Application application) {
        sApplication = application;
    }

    /**
     * Called by the business plugin when it starts, once for each service it provides, and at launch.
     */
    public static <T> void registerService(Class<T> clazz, T service) {
        sServices.put(clazz, service);
    }

    public static <T> T getService(Class<T> clazz) {
        return (T) sServices.get(clazz);
    }
}
