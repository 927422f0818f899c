/*
 * Keeps weak references to listeners in lists keyed by interface class name and fans interface
 * calls out to every listener still alive. register appends to the list for a class. getListeners
 * copies the live referents into a new list under the same lock. On every call, createProxy's
 * handler fetches that list and invokes the method on each entry.
 */
package com.bytedance.frameworks.listener;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 按接口类名保存监听器的弱引用，并可生成分发给所有存活监听器的代理
 */
public class WeakListenerHub {
    /**
     * Shared by all callers and guarded by synchronizing on the map itself; cleared references
     * stay in the lists and are only skipped when read.
     */
    private static HashMap<String, LinkedList<WeakReference<?>>> listeners = new HashMap<>();

    public static <T> List<T> getListeners(final Class<T> clazz) {
        synchronized (listeners) {
            if (listeners != null) {
                LinkedList<WeakReference<?>> weaks = listeners.get(clazz.getName());
                // A fresh list is returned, so callers can iterate it while others register; an
                // unknown class name gives an empty list.
                List<T> strongs = new LinkedList<T>();
                if (weaks != null) {
                    for (WeakReference<?> ref : weaks) {
                        T obj = (T)ref.get();
                        if (obj != null) {
                            strongs.add(obj);
                        }
                    }
                }
                return strongs;
            }
        }
        return null;
    }

    /**
     * The list is looked up on every call, so listeners registered after the proxy is made still
     * receive calls. invoke returns null for interface methods, so one with a primitive return
     * type throws NullPointerException. A listener's exception ends the loop early.
     */
    public static <T> T createProxy(final Class<T> clazz){
        InvocationHandler invocationHandler = new InvocationHandler() {

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
                // Object methods that reach the proxy (equals, hashCode, toString) are answered
                // here by identity instead of being sent to listeners.
                if (method.getDeclaringClass() == Object.class) {
                    if ("equals".equals(method.getName())) return proxy == args[0];
                    if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
                    return clazz.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                }

                List<T> listeners = getListeners(clazz);
                if (listeners == null)
                    return null;
                for (T t : listeners) {
                    method.invoke(t, args);
                }
                return null;
            }
        };
        return (T)Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, invocationHandler);
    }

    public static <T, K extends T> void register(Class<T> clazz, K listener) {
        if (listener == null || clazz == null)
            return;

        synchronized (listeners) {
            if (listeners == null) {
                listeners = new HashMap<String, LinkedList<WeakReference<?>>>();
            }

            String key = clazz.getName();
            LinkedList<WeakReference<?>> weaks = listeners.get(key);
            if (weaks == null) {
                weaks = new LinkedList<WeakReference<?>>();
                listeners.put(key, weaks);
            }
            // Duplicates are not checked, so registering the same listener twice makes it receive
            // each call twice; classes with equal names share one list.
            weaks.add(new WeakReference<>(listener));
        }
    }

}
