/*
 * Holds one module's name, its instance or the class name to load it from, and an init flag, and
 * performs that module's one-time start-up. init builds the module by reflection when only the
 * class name is known. It then attaches the context and calls onCreate if the module has no base
 * context yet. Finally it registers the module's services with AppServiceManager and its providers
 * with ServiceRegistry, and only then marks the module as inited. copyTo transfers this state,
 * including the same module object, into another ModuleInfo.
 */
package com.bytedance.module.container;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.module.container.creator.Creator;
import com.alvabex.android.tv.hook.ClassLoaderHelper;

import java.util.List;

class ModuleInfo {
    public static final boolean DEBUG = BuildConfig.DEBUG;

    String name;

    ModuleBase module;

    String contextClassName;

    /**
     * Volatile so isInited can read the flag without taking init's lock.
     */
    private volatile boolean inited;

    /**
     * Synchronized so concurrent calls cannot attach or create the module twice. If the module is
     * already inited, the context is null, or there is neither a module nor a class name, it only
     * returns the current flag.
     */
    synchronized boolean init(Context context) {
        if (!inited && context != null && (module != null || !TextUtils.isEmpty(contextClassName))) {
            try {
                if (module == null) {
                    Object o = ClassLoaderHelper.forName(contextClassName).newInstance();
                    // A loaded class that is not a ModuleBase leaves module null, so init returns
                    // false and a later call tries loading again.
                    if (o instanceof ModuleBase) {
                        module = (ModuleBase) o;
                    }
                }
                if (module != null) {
                    if (DEBUG) {
                        String message = "init module [" + name + "] start";
                    }
                    // This check keeps a retry after a failed registration from attaching the
                    // context and calling onCreate a second time.
                    if (module.getBaseContext() == null) {
                        if (DEBUG) {
                            String message = "init module [" + name + "] call attachBaseContext & onCreate";
                        }
                        module.attachBaseContext(context);
                        module.onCreate();
                    }

                    List<Creator<?>> moduleServices = module.getModuleServices();
                    if (moduleServices != null && !moduleServices.isEmpty()) {
                        for (Creator<?> service : moduleServices) {
                            if (service == null) {
                                continue;
                            }
                            // Services go to AppServiceManager, where get and getMultiImpl look
                            // them up. Providers below go to ServiceRegistry instead.
                            AppServiceManager.register(service);
                            if (DEBUG) {
                                String message = "register module service: name = " + name + ", key = " + service.getKey();
                            }
                        }
                    }

                    List<Creator<?>> moduleProviders = module.getModuleProviders();
                    if (moduleProviders != null && !moduleProviders.isEmpty()) {
                        for (Creator<?> service : moduleProviders) {
                            if (service == null) {
                                continue;
                            }
                            ServiceRegistry.register(service);
                            if (DEBUG) {
                                String message = "register module provider: name = " + name + ", key = " + service.getKey();
                            }
                        }
                    }

                    // Set only after both lists are registered, so a failure part-way leaves the
                    // module not inited.
                    inited = true;

                    if (DEBUG) {
                        String message = "init module [" + name + "] success";
                    }
                }
            } catch (Throwable e) {
                // Registrations made before the failure stay in the maps, so a retry registers
                // those creators again.
                inited = false;
                if (DEBUG) {
                    String message = "init module [" + name + "] fail, exception = " + Log.getStackTraceString(e);
                    throw new RuntimeException(e);
                }
            }
        }
        return inited;
    }

    boolean isInited() {
        return inited;
    }

    void copyTo(ModuleInfo moduleInfo) {
        moduleInfo.name = this.name;
        moduleInfo.module = this.module;
        moduleInfo.contextClassName = this.contextClassName;
        moduleInfo.inited = this.inited;
    }

    @Override
    public String toString() {
        // The module instance is printed under the label "context".
        return "ModuleInfo{" +
                "name='" + name + '\'' +
                ", context=" + module +
                ", contextClassName=" + contextClassName +
                ", inited=" + inited +
                '}';
    }
}
