package com.bytedance.morpheus;

import com.bytedance.morpheus.mira.MiraMorpheusImpl;

/**
 * Creates the delegate MorpheusContext works through: the Mira-backed one.
 */
public class MorpheusDelegateFactory {

    public static MorpheusDelegate getDelegate() {
        return new MiraMorpheusImpl();
    }
}
