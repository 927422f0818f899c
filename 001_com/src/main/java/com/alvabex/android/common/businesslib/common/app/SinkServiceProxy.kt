/*
 * Exposes, as a bound service, a binder object created by reflection from the class named in
 * BINDER_HOST_SINK_PROXY_IMPL_NAME, built on the first bind and reused for later binds.
 */
package com.alvabex.android.common.businesslib.common.app

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.alvabex.android.tv.hook.ClassLoaderHelper

class SinkServiceProxy : Service() {

    /**
     * Stays null while loading fails or the created object is not an IBinder, so each later bind
     * tries again.
     */
    private var hostSinkProxy: IBinder? = null

    override fun onBind(intent: Intent?): IBinder? {
        return tryGetHostSinkProxyInstance()
    }

    private fun tryGetHostSinkProxyInstance(): IBinder? {
        if (hostSinkProxy == null) {
            try {
                val clazz = ClassLoaderHelper.forName(BINDER_HOST_SINK_PROXY_IMPL_NAME)
                val iboject = clazz.newInstance()
                hostSinkProxy = iboject as? IBinder
            } catch (e: Throwable) {
                e.toString()
            }
        }
        return hostSinkProxy
    }

    companion object {
        const val BINDER_HOST_SINK_PROXY_IMPL_NAME = "com.alvabex.tv.plugin.cast_sink.aidl_impl.HostSinkProxyImpl"
    }
}
