package com.bytedance.module.container;

import android.content.Context;

import com.bytedance.module.container.creator.Creator;

import java.util.List;

/**
 * Starts the container: the app's module contexts, then the app itself.
 */
public class d {

    /**
     * Module contexts, loaded by class name on init.
     */
    private static final String[] MODULES = {
            "com.alvabex.android.common.businesslib.common.app.common.CommonModuleContext",
            "com.alvabex.android.tv.business.update.UpdateModuleContext",
    };

    /**
     * Each module is attached to the given context, created, and its lists registered. A context
     * that is itself a module (the app) has its lists registered last, so its services replace
     * module services under the same key.
     */
    public static void a(Context context) {
        for (String className : MODULES) {
            ModuleInfo moduleInfo = new ModuleInfo();
            moduleInfo.name = className;
            moduleInfo.contextClassName = className;
            moduleInfo.init(context);
        }

        if (context instanceof c) {
            c app = (c) context;
            List<Creator<?>> services = app.getModuleServices();
            if (services != null) {
                for (Creator<?> service : services) {
                    AppServiceManager.register(service);
                }
            }
            List<Creator<?>> providers = app.getModuleProviders();
            if (providers != null) {
                for (Creator<?> provider : providers) {
                    ServiceRegistry.register(provider);
                }
            }
        }
    }
}
