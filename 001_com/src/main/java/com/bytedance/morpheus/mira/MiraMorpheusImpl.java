/*
 * Bridges the Mira plugin framework to the shared state and event layers. The constructor starts
 * Mira; in the main or plugin process it then seeds StateManager from Mira's plugin list and hooks
 * two listeners. One records and forwards every plugin event and stashes exceptions from events
 * 22000 to 22998. The other turns install results into states, attaching the stashed exception on
 * failure. Only the main process also starts foreground tracking, the config manager and plugin
 * reporting, and onPluginEvent2 hands requests to PluginConfigManager's forced download.
 */
package com.bytedance.morpheus.mira;

import com.bytedance.mira.Mira;
import com.bytedance.mira.MiraPluginEventListener;
import com.bytedance.mira.event.PluginEventListener;
import com.bytedance.mira.event.PluginEventManager;
import com.bytedance.mira.helper.ProcessHelper;
import com.bytedance.mira.plugin.Plugin;
import com.bytedance.mira.plugin.PluginManager;
import com.bytedance.morpheus.MorpheusContext;
import com.bytedance.morpheus.MorpheusDelegate;
import com.bytedance.morpheus.StateManager;
import com.bytedance.morpheus.state.PluginState;
import com.bytedance.morpheus.mira.config.PluginConfigManager;
import com.bytedance.morpheus.mira.foreground.ForegroundTracker;
import com.bytedance.morpheus.mira.foreground.PluginEventHub;
import com.bytedance.morpheus.mira.monitor.PluginStateReporter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MiraMorpheusImpl implements MorpheusDelegate {

    /**
     * Holds the last exception per package from the event range below; an entry stays until a
     * failed install for that package consumes it or a later such event replaces it.
     */
    Map<String, Exception> installErrors = new HashMap<>();

    private PluginEventListener eventListener = new PluginEventListener() {
        @Override
        public void onPluginEvent(int event, String packageName, int versionCode, long time, Throwable throwable, long networkType) {
            // The upper bound is exclusive, so event 22999 is not stashed, and a throwable that is
            // not an Exception is not stashed either.
            if (event >= 22000 && event < 22999 && throwable instanceof Exception) {
                installErrors.put(packageName, (Exception) throwable);
            }

            PluginStateReporter.getInstance().getMonitor().record(event, packageName, versionCode, -1, networkType, throwable, time);
            PluginEventHub.getInstance().dispatch(event, packageName);
        }
    };

    private MiraPluginEventListener installListener = new MiraPluginEventListener() {
        @Override
        public void onPluginInstallResult(String packageName, boolean success) {
            Plugin plugin = PluginManager.getInstance().getPlugin(packageName);
            if (success) {
                // Uses the plugin's version code, or 0 when Mira no longer lists the plugin.
                // Success gives status 5; the failure branch gives status 6. updateState only
                // changes packages seeded by refreshPluginStates, so results for other packages
                // reach no listener.
                PluginState state = new PluginState(packageName, plugin != null ? plugin.mVersionCode : 0, 5);
                StateManager.getInstance().updateState(state);
            } else {
                // 安装失败
                PluginState state = new PluginState(packageName, plugin != null ? plugin.mVersionCode : 0, 6);
                state.setErrorCode(-100);

                Exception ex = installErrors.get(packageName);
                if (ex != null) {
                    state.setException(ex);
                    installErrors.remove(packageName);
                }
                StateManager.getInstance().updateState(state);
            }
        }

        @Override
        public void onPluginLoaded(String packageName) {

        }
    };

    public MiraMorpheusImpl() {
        Mira.init(MorpheusContext.getConfig().getAppContext());
        Mira.start();
        // A process that is neither main nor plugin gets no seeded states and no listeners, so
        // updateState calls there change nothing.
        if (ProcessHelper.isMainProcess(MorpheusContext.getContext()) ||
                ProcessHelper.isPluginProcess(MorpheusContext.getContext())) {
            refreshPluginStates();
            PluginEventManager.getInstance().addPluginEventListener(eventListener);
            Mira.registerPluginEventListener(installListener);
        }
        if (ProcessHelper.isMainProcess(MorpheusContext.getContext())) {
            ForegroundTracker.getInstance().init(MorpheusContext.getConfig().getAppContext());
            PluginConfigManager.getInstance().init();
            PluginStateReporter.getInstance().reportPlugins();
        }

    }


    /**
     * Builds every state first and hands them all to putStates in one call. Mapping: lifecycle 2
     * gives status 4; 3 or 6 gives status 6 with error code -100; 4, 5, 7 or 8 gives status 5; any
     * other value, such as 0, gives status 1.
     */
    private void refreshPluginStates() {
        List<Plugin> plugins = PluginManager.getInstance().listPlugins();
        // 状态同步
        Map<String, PluginState> pluginStateHashMap = new HashMap<>();
        for (Plugin p : plugins) {
            switch (p.mLifeCycle) {
                case 2:
                    PluginState ms = new PluginState(p.mPackageName, p.mVersionCode, 4);
                    pluginStateHashMap.put(p.mPackageName, ms);
                    break;
                case 3:
                case 6:
                    PluginState failedState = new PluginState(p.mPackageName, p.mVersionCode, 6);
                    failedState.setErrorCode(-100);
                    pluginStateHashMap.put(p.mPackageName, failedState);
                    break;
                case 4:
                case 5:
                case 7:
                case 8:
                    PluginState installedState = new PluginState(p.mPackageName, p.mVersionCode, 5);
                    pluginStateHashMap.put(p.mPackageName, installedState);
                    break;
                default:
                    PluginState installingState = new PluginState(p.mPackageName, p.mVersionCode, 1);
                    pluginStateHashMap.put(p.mPackageName, installingState);
            }
        }
        StateManager.getInstance().putStates(pluginStateHashMap);
    }


    @Override
    public void onPluginEvent2(String packageName) {
        PluginConfigManager.getInstance().startForceDownload(packageName);
    }

    @Override
    public PluginState getPluginState(String packageName) {
        return StateManager.getInstance().getState(packageName);
    }
}
