/* Stand-in for the outside SDK class com.bytedance.frameworks.a.a.a_2 (a registry of implementations keyed by interface); only the members this project calls. */
package com.bytedance.frameworks.a.a;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class a_2 {
    private static final Map<Class<?>, List<Object>> sImpls = new ConcurrentHashMap<>();

    /** Registers an implementation of the interface. */
    public static <T> void a(Class<T> key, T impl) {
        List<Object> list = sImpls.get(key);
        if (list == null) {
            sImpls.putIfAbsent(key, new CopyOnWriteArrayList<Object>());
            list = sImpls.get(key);
        }
        list.add(impl);
    }

    /** Every registered implementation, in registration order; empty when there is none. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> a(Class<T> key) {
        List<Object> list = sImpls.get(key);
        return list == null ? new ArrayList<T>() : new ArrayList<T>((List<T>) (List<?>) list);
    }

    /** The first registered implementation, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T b(Class<T> key) {
        List<Object> list = sImpls.get(key);
        return list == null || list.isEmpty() ? null : (T) list.get(0);
    }
}
