/*
 * Holds the host callback, its application context and the plugin delegate in static fields set
 * once by init. dispatchEvent and queryState reach the delegate only after init; before it they do
 * nothing or return null, and the getters return null.
 */
package com.bytedance.morpheus;

import android.content.Context;

import com.bytedance.morpheus.state.PluginState;

/**
 * 上下文管理类
 */
public class MorpheusContext {
    private static boolean initialized;

    private static Context context;
    private static MorpheusHostCallback config;
    private static MorpheusDelegate delegate;


    /**
     * init
     *
     * @param callback 回调
     */
    public synchronized static void init(MorpheusHostCallback callback) {
        // A repeated call returns at once, even when it passes a different callback.
        if (initialized) {
            return;
        }

        // config and context are set before the factory call, so a delegate whose constructor
        // reads getConfig or getContext, as MiraMorpheusImpl's does, finds them already assigned.
        config = callback;
        context = callback.getAppContext();
        delegate = MorpheusDelegateFactory.getDelegate();

        initialized = true;
    }

    /**
     * 获取上下文
     *
     * @return Context
     */
    public static Context getContext() {
        return context;
    }

    /**
     * 获取宿主配置
     *
     * @return MorpheusHostCallback
     */
    public static MorpheusHostCallback getConfig() {
        return config;
    }


    /**
     * 触发业务方下载动作
     *
     * @param packageName 插件名
     */
    public static void dispatchEvent(String packageName) {
        if (initialized) {
            delegate.onPluginEvent2(packageName);
        }
    }

    /**
     * 返回插件状态
     *
     * @param packageName 插件名
     * @return Morpheus State
     */
    public static PluginState queryState(String packageName) {
        if (!initialized) {
            return null;
        }
        return delegate.getPluginState(packageName);
    }

}
