/* Stand-in for the outside SDK class com.ss.android.deviceregister.DeviceRegisterManager (device registration facade); only the members this project calls. There is no registration service: ids are only the stored ones. */
package com.ss.android.deviceregister;

import android.content.Context;
import android.util.Log;

import com.ss.android.common.applog.AppLog;
import com.ss.android.deviceregister.base.b;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DeviceRegisterManager {
    private static final String TAG = "DeviceRegisterManager";

    public interface OnDeviceConfigUpdateListener {
        void onRemoteConfigUpdate(boolean updateSuccess, boolean localConfigChanged);

        void onDidLoadLocally(boolean local);

        void onDeviceRegistrationInfoChanged(String deviceId, String installId);
    }

    private static final List<OnDeviceConfigUpdateListener> sListeners = new CopyOnWriteArrayList<>();
    private static volatile String sChannel;
    private static volatile Object sAppTraitCallback;
    private static volatile String sLastClearKey;

    private DeviceRegisterManager() {
    }

    public static void setChannel(String channel) {
        sChannel = channel;
    }

    /** Kept only: nothing is registered, so the trait is never asked for. */
    public static void setAppTraitCallback(Object callback) {
        sAppTraitCallback = callback;
    }

    /** Listeners are kept; with no registration service no id is ever set, so they are not called. */
    public static void addOnDeviceConfigUpdateListener(OnDeviceConfigUpdateListener listener) {
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static String getDeviceId() {
        return AppLog.getServerDeviceId();
    }

    /** Id of the last registration request; there never is one here. */
    public static String getRequestId() {
        return "";
    }

    /** Removes the stored device and install ids. */
    public static void clearDidAndIid(Context context, String key) {
        sLastClearKey = key;
        if (context == null) {
            return;
        }
        context.getSharedPreferences(b.a(), Context.MODE_PRIVATE).edit()
                .remove("device_id").remove("install_id").commit();
        Log.i(TAG, "cleared stored ids (" + key + "), channel=" + sChannel);
    }
}
