/*
 * Keeps one mutable PluginState per package name in a process-wide singleton and tells registered
 * listeners on the main thread when one changes. putStates seeds the map, updateState copies a
 * newer state's fields into the stored object for that package and posts that object to listeners,
 * and getState returns the stored object.
 */
package com.bytedance.morpheus;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.common.utility.Logger;
import com.bytedance.morpheus.state.PluginState;
import com.bytedance.morpheus.state.StateListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StateManager {
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Copy-on-write, so listeners may be added or removed while a posted notification is iterating
     * over them.
     */
    final List<StateListener> listeners = new CopyOnWriteArrayList<>();

    private final Map<String, PluginState> states = new HashMap<>();

    private static volatile StateManager instance;
    public static StateManager getInstance() {
        if (instance == null) {
            synchronized (StateManager.class) {
                if (instance == null) {
                    instance = new StateManager();
                }
            }
        }
        return instance;
    }
    private StateManager() {
    }

    /**
     * put PluginStates in State Container.
     *
     * @param morpheusStateMap morpheus StatusMap
     */

    public void putStates(Map<String, PluginState> morpheusStateMap) {
        // An entry whose key is already present is replaced by the new object.
        states.putAll(morpheusStateMap);
    }

    /**
     * Update PluginState from Container by packageName.
     *
     * @param morpheusState morpheus State
     */
    public void updateState(PluginState morpheusState) {
        if (null == morpheusState || morpheusState.getPackageName() == null) {
            Logger.e("Morpheus", "modifyState ERROR: newState is null or newState.packageName is null.");
            return;
        }
        synchronized (states) {
            PluginState state = states.get(morpheusState.getPackageName());
            // A package never seeded through putStates is dropped here with no notification, so a
            // package must be seeded before its updates can reach listeners.
            if (state != null) {
                // Only these seven fields are copied; the stored object's packageName and
                // downloadTime stay as they were.
                state.setStatus(morpheusState.getStatus());
                state.setVersionCode(morpheusState.getVersionCode());
                state.setErrorCode(morpheusState.getErrorCode());
                state.setException(morpheusState.getException());
                state.setResolutionIntent(morpheusState.getResolutionIntent());
                state.setBytesDownloaded(morpheusState.getBytesDownloaded());
                state.setTotalBytes(morpheusState.getTotalBytes());
                notifyListeners(state);
            }
        }
    }

    /**
     * callback all listener.
     */
    private void notifyListeners(final PluginState morpheusState) {
        // The posted Runnable holds the stored object itself, so if another update lands before it
        // runs, listeners see the later field values.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StateListener listener : listeners) {
                    listener.onStateChanged(morpheusState);
                }
            }
        });
    }

    public PluginState getState(String packageName) {
        return states.get(packageName);
    }

}
