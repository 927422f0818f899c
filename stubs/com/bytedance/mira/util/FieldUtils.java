/* Stand-in for the outside SDK class com.bytedance.mira.util.FieldUtils (reflective field access up the class hierarchy); only the members this project calls. */
package com.bytedance.mira.util;

import java.lang.reflect.Field;

public class FieldUtils {
    /** Value of the named field on target (declared on its class or a superclass), or null if absent. */
    public static Object readField(Object target, String fieldName) {
        if (target == null) {
            return null;
        }
        Field field = findField(target.getClass(), fieldName);
        if (field == null) {
            return null;
        }
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /** Sets the named field on target; throws IllegalArgumentException if there is no such field. */
    public static void writeField(Object target, String fieldName, Object value) throws IllegalAccessException {
        Field field = target == null ? null : findField(target.getClass(), fieldName);
        if (field == null) {
            throw new IllegalArgumentException("no field " + fieldName + " on " + (target == null ? null : target.getClass()));
        }
        field.set(target, value);
    }

    private static Field findField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }
}
