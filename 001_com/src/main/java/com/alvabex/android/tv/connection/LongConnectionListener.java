/*
 * Uses a settings-handler callback as a trigger for keeping the long connection alive. register
 * passes the single instance to an external registration call. Whenever isValid is invoked with
 * the settings root, the class asks the long-connection service to make sure it is connected, then
 * reports the data as not valid. Every other SettingsHandler callback does nothing.
 */
package com.alvabex.android.tv.connection;

import android.content.SharedPreferences;

import com.alvabex.android.common.businesslib.settings.SettingsHandler;
import com.alvabex.android.tv.connection.abs.ILongConnectionService;
import com.alvabex.hostcommon.proxy.utils.HostApplicationUtils;
import com.veldavia.builddependencies.dependency.ServiceManager;

import kotlin.jvm.JvmStatic;

import org.json.JSONObject;

public final class LongConnectionListener implements SettingsHandler {

    /**
     * The constructor is private, so this field is the only instance and the one that register
     * hands over.
     */
    public final static LongConnectionListener instance = new LongConnectionListener();

    private LongConnectionListener() {
        /* empty */
    }

    @JvmStatic
    public final static void register() {
        com.bytedance.frameworks.a.a.a_2.a(SettingsHandler.class, instance);
    }

    @Override
    public boolean isValid(JSONObject root) {
        // The JSON root is ignored, and the return value is always false. The method exists only
        // for the connection side effect.
        ensureConnected();
        return false;
    }

    @Override
    public void refresh() {
        /* empty */
    }

    @Override
    public void onEditorReady(SharedPreferences.Editor editor) {
        /* empty */
    }

    @Override
    public void onPrefsReady(SharedPreferences prefs) {
        /* empty */
    }

    @Override
    public void onSettingsLoaded(JSONObject settings) {
        /* empty */
    }

    @Override
    public void reset() {
        /* empty */
    }

    private final void ensureConnected() {
        // Two gates must pass: the host application must report support, and the service from
        // ServiceManager must be present and report support itself. Failing either gate returns
        // silently.
        if (!HostApplicationUtils.isSupportLongConnection()) {
            return;
        }
        ILongConnectionService service = ServiceManager.getService(ILongConnectionService.class);
        if (service != null && service.isSupportLongConnection() == true) {
            service.makeSureConnected();
        }
    }

}
