package com.bytedance.module.container;

/**
 * The container's debug switch. The app sets it before d.a starts the modules; each container
 * class copies it when that class is first loaded, so later changes are not seen.
 */
public class BuildConfig {
    public static boolean DEBUG = false;
}
