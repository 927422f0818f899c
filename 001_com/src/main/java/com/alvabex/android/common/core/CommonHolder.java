/*
 * Exposes one shared instance through a public constant, with a private constructor.
 */
package com.alvabex.android.common.core;

public final class CommonHolder {
    public static final CommonHolder instance = new CommonHolder();

    private static boolean enabled = true;

    private CommonHolder() {
    }

    public final void init() {
    }
}
