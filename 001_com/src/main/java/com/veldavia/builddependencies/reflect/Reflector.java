/*
 * Wraps Java reflection to call methods, read and write fields, and create instances even when the
 * members are private. Method and field lookups start at the given class and walk up the
 * superclass chain, using the first match; interfaces are not searched. Each operation comes in
 * two forms: one swallows every failure and returns null or does nothing, the other propagates the
 * reflection exceptions. getArgumentTypes turns a JVM method descriptor into parameter classes,
 * with getType decoding one type at a time and ParsedType reporting how many characters it
 * consumed.
 */
package com.veldavia.builddependencies.reflect;

import com.alvabex.android.tv.hook.ClassLoaderHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Reflector {

    private static final String TAG = "Reflector";

    private Reflector() {
    }

    /**
     * A null result means the method was not found, failed, or itself returned null or void;
     * callers cannot tell these apart.
     */
    public static Object invoke(Object receiver, Class<?> clazz,
                                String name, Class<?>[] params, Object[] args) {
        Method method = null;
        // The loop reassigns the clazz parameter, so after a miss it ends as null; the first
        // declaring class found from the given class upward wins, including private methods.
        while (clazz != null) {
            try {
                method = clazz.getDeclaredMethod(name, params);
                break;
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            }
        }
        if (method == null) return null;
        try {
            method.setAccessible(true);
            return method.invoke(receiver, args);
        } catch (Throwable e) {
            // null is returned below
        }
        return null;
    }

    /**
     * Throws NoSuchMethodException when no class in the chain declares a match; exceptions thrown
     * by the target itself arrive wrapped in InvocationTargetException.
     */
    public static Object invokeOrThrow(Object receiver, Class<?> clazz,
                                       String name, Class<?>[] params, Object[] args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method = null;
        Class<?> cur = clazz;
        while (cur != null) {
            try {
                method = cur.getDeclaredMethod(name, params);
                break;
            } catch (NoSuchMethodException e) {
                cur = cur.getSuperclass();
            }
        }
        if (method == null) {
            throw new NoSuchMethodException("method: " + name + " not found in class: " + cur);
        }
        method.setAccessible(true);
        return method.invoke(receiver, args);
    }

    /**
     * For a static field the instance argument is ignored by Field.get; a null result can mean
     * either a missing field or a field holding null.
     */
    public static Object getFieldValue(Object instance, Class<?> clazz, String name) {
        Field field = null;
        while (clazz != null) {
            try {
                field = clazz.getDeclaredField(name);
                break;
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        if (field == null) {
            return null;
        }
        try {
            field.setAccessible(true);
            return field.get(instance);
        } catch (Throwable e) {
            // null is returned below
        }
        return null;
    }

    public static Object getFieldValueOrThrow(Object instance, Class<?> clazz, String name)
            throws IllegalAccessException, NoSuchFieldException {
        Field field = null;
        Class<?> cur = clazz;
        while (cur != null) {
            try {
                field = cur.getDeclaredField(name);
                break;
            } catch (NoSuchFieldException e) {
                cur = cur.getSuperclass();
            }
        }
        if (field == null) {
            throw new NoSuchFieldException("field: " + name + " not found in class: " + cur);
        }
        field.setAccessible(true);
        return field.get(instance);
    }

    /**
     * Missing fields and failed sets, such as a wrong value type, are ignored without notice.
     */
    public static void setFieldValue(Object instance, Class<?> clazz, String name, Object value) {
        Field field = null;
        while (clazz != null) {
            try {
                field = clazz.getDeclaredField(name);
                break;
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        if (field == null) {
            return;
        }
        try {
            field.setAccessible(true);
            field.set(instance, value);
        } catch (Throwable e) {
        }
    }

    public static void setFieldValueOrThrow(Object instance, Class<?> clazz, String name, Object value)
            throws IllegalAccessException, NoSuchFieldException {
        Field field = null;
        Class<?> cur = clazz;
        while (cur != null) {
            try {
                field = cur.getDeclaredField(name);
                break;
            } catch (NoSuchFieldException e) {
                cur = cur.getSuperclass();
            }
        }
        if (field == null) {
            throw new NoSuchFieldException("field: " + name + " not found in class: " + cur);
        }
        field.setAccessible(true);
        field.set(instance, value);
    }

    /**
     * Only constructors declared on clazz itself are considered, since constructors are not
     * inherited; any failure gives null.
     */
    public static Object newObject(Class<?> clazz,
                                   Class<?>[] params, Object[] args) {
        try {
            Constructor<?> ctor = clazz.getDeclaredConstructor(params);
            ctor.setAccessible(true);
            return ctor.newInstance(args);
        } catch (Throwable e) {
            // null is returned below
        }
        return null;
    }

    public static Object newObjectOrThrow(Class<?> clazz,
                                          Class<?>[] params, Object[] args)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Constructor<?> ctor = clazz.getDeclaredConstructor(params);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }


    /**
     * Holds a decoded type and the number of descriptor characters it spans, so the caller can
     * jump past it.
     */
    private static class ParsedType {
        final Class<?> type;
        final int size;

        ParsedType(Class<?> type, int size) {
            this.type = type;
            this.size = size;
        }
    }

    /**
     * Expects a descriptor starting with '(' and containing ')'; the return type after ')' is
     * ignored. Example "(I[Ljava/lang/String;J)V": the counting pass counts I, skips '[' and
     * counts the L...; type, then J, giving 3; the second pass fills int, String[] and long.
     */
    public static Class<?>[] getArgumentTypes(String methodDesc) {
        char[] chars = methodDesc.toCharArray();
        int count = 0;
        for (int i = 1; ; i++) {
            char c = chars[i];
            if (c == ')') {
                break;
            } else if (c == 'L') {
                // Skipping to ';' keeps the letters inside a class name from being counted as
                // primitive types.
                while (chars[++i] != ';') {
                    // do nothing
                }
                ++count;
            } else if (c != '[') {
                ++count;
            }
        }
        Class<?>[] types = new Class<?>[count];
        for (int i = 1, p = 0; ; i++) {
            char c = chars[i];
            if (c == ')') {
                break;
            }
            try {
                ParsedType type = getType(chars, i);
                types[p++] = type.type;
                // Subtracting one offsets the loop's i++; "Ljava/lang/String;" has size 18, so i
                // moves past its ';'.
                i += type.size - 1;
            } catch (ClassNotFoundException e) {
                // A class that cannot be loaded becomes an unchecked exception, so callers need
                // not declare ClassNotFoundException.
                throw new RuntimeException(e);
            }
        }
        return types;
    }

    private static ParsedType getType(char[] chars, int i) throws ClassNotFoundException {
        char c = chars[i];
        switch (c) {
            case 'V':
                return new ParsedType(void.class, 1);
            case 'Z':
                return new ParsedType(boolean.class, 1);
            case 'B':
                return new ParsedType(byte.class, 1);
            case 'C':
                return new ParsedType(char.class, 1);
            case 'S':
                return new ParsedType(short.class, 1);
            case 'I':
                return new ParsedType(int.class, 1);
            case 'J':
                return new ParsedType(long.class, 1);
            case 'F':
                return new ParsedType(float.class, 1);
            case 'D':
                return new ParsedType(double.class, 1);
            // For arrays the name keeps its descriptor form with dots: "[Ljava/lang/String;" gives
            // size 18, and 19 characters "[Ljava.lang.String;" are passed to forName; "[[I" gives
            // size 2 and the name "[[I".
            case '[': {
                int size = 1;
                while (chars[i + size] == '[') {
                    ++size;
                }
                if (chars[i + size] == 'L') {
                    while (chars[i + size] != ';') {
                        ++size;
                    }
                }
                return new ParsedType(ClassLoaderHelper.forName(String.valueOf(chars, i, size + 1).replace('/', '.')), size + 1);
            }
            // For "Ljava/lang/String;" size stops at 17 on the ';', the name is the 16 characters
            // "java.lang.String" between 'L' and ';', and the reported span is 18.
            case 'L': {
                int size = 1;
                while (chars[i + size] != ';') {
                    ++size;
                }
                return new ParsedType(ClassLoaderHelper.forName(
                        String.valueOf(chars, i + 1, size - 1).replace('/', '.')),
                        size + 1);
            }
            // Any other character, including a bad descriptor or one that has run past ')', raises
            // IllegalArgumentException with the full descriptor.
            default:
                throw new IllegalArgumentException("Illegal method desc: " + String.valueOf(chars));
        }
    }

}
