package com.bytedance.module.container;

import android.content.Context;
import android.content.ContextWrapper;

import com.bytedance.module.container.creator.Creator;

import java.util.List;

/**
 * Base class of module contexts. ModuleInfo creates a module with the no-arg constructor, attaches
 * the app context, calls onCreate, then registers the two lists.
 */
public class ModuleBase extends ContextWrapper implements c {

    public ModuleBase() {
        super(null);
    }

    /**
     * Public so that ModuleInfo can attach the context.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public void onCreate() {
    }

    @Override
    public List<Creator<?>> getModuleProviders() {
        return null;
    }

    @Override
    public List<Creator<?>> getModuleServices() {
        return null;
    }
}
