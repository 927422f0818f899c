package com.alvabex.android.tv.hostbase;

public interface IComponent {
    /**
     * True while resumed.
     */
    boolean isActive();

    /**
     * False once destroyed.
     */
    boolean isViewValid();
}
