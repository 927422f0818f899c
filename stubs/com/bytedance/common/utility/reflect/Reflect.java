/* Stand-in for the outside SDK class com.bytedance.common.utility.reflect.Reflect (chained reflective calls on a class or object); only the members this project calls. */
package com.bytedance.common.utility.reflect;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class Reflect {
    private final Class<?> type;
    private final Object target; // null when wrapping a class for static calls

    private Reflect(Class<?> type, Object target) {
        this.type = type;
        this.target = target;
    }

    /** Wraps the named class; an unknown class throws an unchecked exception. */
    public static Reflect on(String className) {
        try {
            return new Reflect(Class.forName(className), null);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a no-argument method and wraps its result. */
    public Reflect call(String name) {
        return call(name, new Class<?>[0]);
    }

    /** Calls the method with these parameter types (static on a class, instance on an object) and wraps its result. */
    public Reflect call(String name, Class<?>[] paramTypes, Object... args) {
        try {
            Method m = findMethod(name, paramTypes == null ? new Class<?>[0] : paramTypes);
            m.setAccessible(true);
            Object recv = Modifier.isStatic(m.getModifiers()) ? null : target;
            Object result = m.invoke(recv, args);
            return result == null ? new Reflect(m.getReturnType(), null) : new Reflect(result.getClass(), result);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Method findMethod(String name, Class<?>[] paramTypes) throws NoSuchMethodException {
        try {
            return type.getMethod(name, paramTypes);
        } catch (NoSuchMethodException e) {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                try {
                    return c.getDeclaredMethod(name, paramTypes);
                } catch (NoSuchMethodException ignored) {
                }
            }
            throw e;
        }
    }
}
