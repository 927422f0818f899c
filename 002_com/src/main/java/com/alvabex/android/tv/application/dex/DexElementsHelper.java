package com.alvabex.android.tv.application.dex;

import com.alvabex.android.tv.application.log.PluginLogger;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

/**
 * Works on the dex element lists (BaseDexClassLoader.pathList.dexElements) of class loaders.
 */
public class DexElementsHelper {

    /**
     * Adds the dex elements of pluginLoader to the host's class loader, before its own elements
     * when first is true. A host loader that is not dex based (the JVM's, under a test runner)
     * already sees every class on its class path and is left as it is.
     */
    public static void installClassLoader(ClassLoader pluginLoader, boolean first) throws Exception {
        ClassLoader hostLoader = DexElementsHelper.class.getClassLoader();
        if (!(hostLoader instanceof BaseDexClassLoader)) {
            PluginLogger.warn("mira/load", "DexElementsHelper host loader is not dex based: " + hostLoader);
            return;
        }
        Object[] pluginElements = (Object[]) getField(getPathList(pluginLoader), "dexElements");
        Object hostPathList = getPathList(hostLoader);
        Object[] hostElements = (Object[]) getField(hostPathList, "dexElements");
        findField(hostPathList, "dexElements").set(hostPathList,
                first ? concat(pluginElements, hostElements) : concat(hostElements, pluginElements));
    }

    /** The IOExceptions recorded while the loader's dex elements were made, or null. */
    public static IOException[] getSuppressedExceptions(ClassLoader loader) {
        try {
            return (IOException[]) getField(getPathList(loader), "dexElementsSuppressedExceptions");
        } catch (Exception e) {
            return null;
        }
    }

    /** Dex elements for the colon-separated dex files of sourceDir, optimized into optimizedDir. */
    public static Object[] loadDexElements(String sourceDir, String optimizedDir) throws IOException {
        DexClassLoader loader = new DexClassLoader(sourceDir, optimizedDir, null,
                ClassLoader.getSystemClassLoader());
        IOException[] suppressed = getSuppressedExceptions(loader);
        if (suppressed != null && suppressed.length > 0) {
            throw suppressed[0];
        }
        try {
            return (Object[]) getField(getPathList(loader), "dexElements");
        } catch (Exception e) {
            throw new IOException("dexElements", e);
        }
    }

    /** Appends extra to the array field fieldName of instance. */
    public static void expandFieldArray(Object instance, String fieldName, Object[] extra) throws IllegalAccessException {
        Field field;
        try {
            field = findField(instance, fieldName);
        } catch (NoSuchFieldException e) {
            throw new IllegalAccessException(e.toString());
        }
        field.set(instance, concat((Object[]) field.get(instance), extra));
    }

    /** a then b, in an array of a's element type. */
    private static Object[] concat(Object[] a, Object[] b) {
        Object[] combined = (Object[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
        System.arraycopy(a, 0, combined, 0, a.length);
        System.arraycopy(b, 0, combined, a.length, b.length);
        return combined;
    }

    public static Object getPathList(ClassLoader loader) throws Exception {
        return findField(loader, "pathList").get(loader);
    }

    private static Object getField(Object instance, String name) throws Exception {
        return findField(instance, name).get(instance);
    }

    private static Field findField(Object instance, String name) throws NoSuchFieldException {
        for (Class<?> c = instance.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name + " in " + instance.getClass());
    }
}
