/*
 * Keeps a process-wide map from a service class to the Creator that produces it, and resolves
 * instances from that map or from fallbacks. register groups SingleCreators, and wrappers around
 * one, under a MultiCreator per key, and replaces the entry for any other creator. get tries the
 * registered creator first, then the Service2 annotation's name in ServiceNameRegistry, then its
 * implementation class, then the ServiceHook. It caches whatever it finds as an InstanceCreator,
 * so later calls stop at the first step. getMultiImpl follows the same path for lists and stores a
 * single found instance inside a new MultiCreator.
 */
package com.bytedance.module.container;

import android.text.TextUtils;
import android.util.Log;

import com.bytedance.module.container.creator.Creator;
import com.bytedance.module.container.creator.InstanceCreator;
import com.bytedance.module.container.creator.MultiCreator;
import com.bytedance.module.container.creator.SingleCreator;
import com.bytedance.module.container.creator.WrappingCreator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppServiceManager {
    static final String TAG = "AppServiceManager";
    static final boolean DEBUG = BuildConfig.DEBUG;

    /**
     * A ConcurrentHashMap rejects null keys, so register drops creators whose key is null, and get
     * or getMultiImpl with a null key throw NullPointerException at the lookup.
     */
    private static final Map<Class<?>, Creator<?>> sServiceMap = new ConcurrentHashMap<>();

    /**
     * The default fallback asks ServiceFactory for an object built from the key as a one-element
     * class array.
     */
    private static ServiceHook sHook = new ServiceHook() {
        @Override
        public <T> T createFallback(Class<T> key, Object... params) {
            if (DEBUG) {
                String message = "onGetNotFoundService:" + key;
            }
            return ServiceFactory.create(new Class[]{key});
        }
    };

    /**
     * Passing null turns off the last fallback step in both get and getMultiImpl, since both check
     * the hook for null.
     */
    public static void setHook(ServiceHook hook) {
        AppServiceManager.sHook = hook;
    }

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
            // The lock stops two concurrent registrations for one key from each creating a
            // MultiCreator, where the second put would drop the first one's creators.
            synchronized (sServiceMap) {
                MultiCreator multiCreator;
                Creator<?> oldCreator = sServiceMap.get(key);
                // Any other entry, such as an InstanceCreator cached by get, is replaced and lost.
                // For example, a cached instance for Foo followed by a SingleCreator for Foo
                // leaves a MultiCreator holding only that SingleCreator.
                if (oldCreator instanceof MultiCreator) {
                    multiCreator = (MultiCreator) oldCreator;
                } else {
                    multiCreator = new MultiCreator<>(key);
                    sServiceMap.put(key, multiCreator);
                }
                multiCreator.add(creator);
            }
        } else {
            sServiceMap.put(key, creator);
        }
        if (DEBUG) {
            String message = "register: key = " + key;
        }
    }

    public static boolean unregister(Class<?> key) {
        // Returns true for a null key, since there is nothing to remove, and otherwise only if an
        // entry existed.
        return key == null || sServiceMap.remove(key) != null;
    }

    public static <T> T get(Class<T> key, Object... params) {
        Creator<T> creator = (Creator<T>) sServiceMap.get(key);

        if (creator != null) {
            return creator.get(params);
        }

        // Reached only when nothing is registered for the key.
        if (key.isAnnotationPresent(Service2.class)) {
            try {
                Service2 service2 = key.getAnnotation(Service2.class);
                T instance = null;
                if (service2 != null) {
                    // 优先从name寻找
                    String service2Name = service2.getName();
                    if (!TextUtils.isEmpty(service2Name)) {
                        ServiceNameRegistry registry = ServiceNameRegistry.getInstance();
                        if (registry != null && registry.contains(service2Name)) {
                            Creator<T> nameCreator = (Creator<T>) registry.get(service2Name);
                            if (nameCreator != null) {
                                instance = nameCreator.get(params);
                            }
                        }
                    }
                    // 当根据name寻找不到, 则使用Implementation去寻找
                    if (instance == null) {
                        Class<?> impClazz = service2.getImplementation();
                        // Void.class is the annotation default and means no implementation was
                        // declared.
                        if (impClazz != Void.class) {
                            // The implementation needs an accessible no-argument constructor.
                            // Reflection failures land in the catch below.
                            Object service = impClazz.newInstance();
                            // An object that does not implement the key is discarded, and the hook
                            // is tried instead.
                            if (key.isInstance(service)) {
                                instance = (T) service;
                                register(new InstanceCreator<>(instance, key));
                            }
                        }
                    }
                }
                if (instance != null) {
                    return instance;
                }
            } catch (Throwable e) {
                // In debug builds any failure surfaces as a RuntimeException. Otherwise it is
                // swallowed and the hook gets its turn.
                if (DEBUG) {
                    throw new RuntimeException(e);
                }
            }
        }

        // Read into a local so a concurrent setHook cannot change the hook between the null check
        // and the call.
        ServiceHook hook = sHook;
        if (hook != null) {
            T service = hook.createFallback(key, params);
            if (service != null) {
                register(new InstanceCreator<>(service, key));
                return service;
            }
        }

        return null;
    }

    public static <T> List<T> getMultiImpl(Class<T> key, Object... params) {
        // Only a MultiCreator entry is returned from here. A plain entry, such as one cached by
        // get, is ignored and the lookup runs again.
        Creator<List<T>> creator = (Creator<List<T>>) sServiceMap.get(key);

        if (creator instanceof MultiCreator) {
            return creator.get(params);
        }

        T instance = null;
        // Unlike get, this skips the name lookup in ServiceNameRegistry.
        if (key.isAnnotationPresent(Service2.class)) {
            // register implementation
            Service2 service2 = key.getAnnotation(Service2.class);
            if (service2 != null) {
                Class<?> impClazz = service2.getImplementation();
                if (impClazz != Void.class) {
                    try {
                        Object service = impClazz.newInstance();
                        if (key.isInstance(service)) {
                            instance = (T) service;
                        }
                    } catch (Throwable e) {
                        if (DEBUG) {
                            String message = "getMultiImpl exception = " + Log.getStackTraceString(e);
                        }
                        // Failures are swallowed here even in debug builds, unlike in get.
                        instance = null;
                    }
                }
            }
        }

        if (instance == null) {
            ServiceHook hook = sHook;
            if (hook != null) {
                T service = hook.createFallback(key, params);
                instance = service;
            }
        }

        if (instance != null) {
            MultiCreator<T> multiCreator = new MultiCreator<>(key);
            multiCreator.add(new InstanceCreator<T>(instance, key));
            // Whichever branch register takes, the key then maps to a MultiCreator, so the next
            // call returns from the first check.
            register(multiCreator);
            return multiCreator.getAll(params);
        }
        // Returns null, not an empty list, when neither the annotation nor the hook yields an
        // instance.
        return null;
    }

    /**
     * Consulted last by get and getMultiImpl. Returning null makes them return null, and a
     * non-null result is registered under the key.
     */
    public interface ServiceHook {

        <T> T createFallback(Class<T> key, Object... params);
    }


    /**
     * Runtime retention is needed because get and getMultiImpl read this annotation by reflection
     * on the key class.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Service2 {
        Class<?> getImplementation() default Void.class;

        String getName() default "";
    }
}
