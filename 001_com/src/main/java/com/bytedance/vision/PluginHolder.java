/*
 * Wraps one plugin class loaded by name so that a load failure is recorded instead of thrown. The
 * constructor keeps either the new instance or the Throwable, and the VisionPlugin methods forward
 * to that instance.
 */
package com.bytedance.vision;

/**
 * Loads and creates one plugin class by name; when that fails, isLoaded is false and getError
 * says why.
 */
final class PluginHolder implements VisionPlugin {

    private VisionPlugin plugin;
    private Throwable error;

    /**
     * Class.forName with initialize true runs the class's static initialisers. A Throwable from
     * the lookup, the cast or the no-arg constructor lands in error and leaves plugin null.
     */
    PluginHolder(String name, ClassLoader loader) {
        try {
            Class<?> pluginClass = Class.forName(name, true, loader);
            plugin = (VisionPlugin) pluginClass.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            error = t;
        }
    }

    boolean isLoaded() {
        return plugin != null;
    }

    Throwable getError() {
        return error;
    }

    /**
     * Every forwarding method assumes isLoaded() is true, because plugin is null on a failed
     * holder.
     */
    @Override
    public long delay() {
        return plugin.delay();
    }

    @Override
    public void onInit(IVisionHandle handle) {
        plugin.onInit(handle);
    }

    @Override
    public void onEvent(int event, String top) {
        plugin.onEvent(event, top);
    }

    @Override
    public void onReceive(String msg) {
        plugin.onReceive(msg);
    }

    @Override
    public String key() {
        return plugin.key();
    }
}
