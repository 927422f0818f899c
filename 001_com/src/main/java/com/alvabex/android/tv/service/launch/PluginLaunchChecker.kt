/*
 * Tracks whether the plugin is ready and reports the outcome to a listener that is held weakly.
 * startCheck runs checkPluginState. On the first pass, the check may instead wait for a load or
 * first-install callback from XGPluginHelper. Otherwise it re-runs itself through WeakHandler
 * message 1, with delays that grow as retryCount squared. It stops with onPluginReady once
 * IPluginService is registered, or with onPluginFailed after eight retries.
 */
package com.alvabex.android.tv.service.launch

import android.os.Message
import com.bytedance.common.utility.collection.WeakHandler
import com.bytedance.common.utility.collection.WeakHandler.IHandler
import com.bytedance.mira.Mira
import com.alvabex.android.common.businesslib.common.app.BaseApplication
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings
import com.alvabex.android.common.businesslib.plugin.XGPluginHelper
import com.alvabex.android.common.businesslib.plugin.XGPluginHelper.PluginFirstInstallListener
import com.alvabex.android.common.businesslib.plugin.XGPluginHelper.PluginLoadListener
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler
import com.alvabex.android.common.uilibrary.toast.ToastUtils2
import com.alvabex.android.tv.R
import com.alvabex.android.tv.hostbase.service.IPluginService
import com.alvabex.hostcommon.proxy.common.applog.AppLogCompat
import com.veldavia.builddependencies.dependency.ServiceManager
import com.veldavia.builddependencies.util.ImportantLog
import java.lang.ref.WeakReference

class PluginLaunchChecker(listener: LaunchListener) : IHandler, PluginFirstInstallListener {

    interface LaunchListener {
        fun onPluginReady() {}
        fun onPluginFailed()
        fun onPluginInstalling()
    }

    /**
     * Counts the retries scheduled so far. It is zero only on the first pass, so the load and
     * first-install registrations can happen at most once per instance.
     */
    private var retryCount = 0
    /**
     * Weak, so this checker does not keep the listener alive. Once the listener is cleared,
     * checkPluginState returns before scheduling anything, which ends the polling.
     */
    private var listenerRef: WeakReference<LaunchListener>? = null
    private var handler: WeakHandler? = WeakHandler(this)
    fun startCheck() {
        checkPluginState()
    }

    fun isPluginMissing(): Boolean = !Mira.isPluginInstalled("com.alvabex.tv.plugin")

    private fun checkPluginState() {
        // Drops any pending retry, so calling startCheck again while polling leaves only one timer
        // running.
        handler?.removeMessages(1)
        val installed = Mira.isPluginInstalled("com.alvabex.tv.plugin")
        val listener = listenerRef?.get() ?: return
        if (ServiceManager.getService(IPluginService::class.java) == null) {
            // On the first pass, an installed plugin means waiting for its load result instead of
            // polling. A missing plugin first signals installing, and then either waits for the
            // first-install result or falls through to polling.
            if (retryCount == 0) {
                if (installed) {
                    XGPluginHelper.registerPluginLoadResult(PluginLoadCallback(listener))
                    return
                }
                listener.onPluginInstalling()
                if (AppSettings.getInstance().enterPluginViaResult.enable()) {
                    XGPluginHelper.registerPluginFirstInstallResult(this)
                    return
                }
            }
            // 重试间隔随次数平方增长
            if (retryCount < 8) {
                ++retryCount
                // The delay is retryCount² × 100 ms: 100, 400, 900, up to 6400 ms on the eighth
                // retry. That adds up to about 20.4 s before failure is reported.
                handler?.sendEmptyMessageDelayed(1, (retryCount * retryCount * 100).toLong())
                // The toast appears once, when the sixth retry is scheduled (a 3600 ms delay).
                if (retryCount == 6) {
                    ToastUtils2.showResource(BaseApplication.getInst(), R.string.plugin_installing, 3500)
                }
            } else {
                // Reached on the pass that runs after the eighth retry.
                AppLogCompat.onEventV3("plugin_error")
                ImportantLog.d("xg_plugin", "enter plugin failed")
                listener.onPluginFailed()
            }
        } else {
            ImportantLog.d("xg_plugin", "enter plugin success,count: $retryCount")
            listener.onPluginReady()
        }
    }

    override fun handleMsg(msg: Message?) {
        if (msg != null) {
            when (msg.what) {
                1 -> checkPluginState()
            }
        }
    }

    /**
     * Only the matching package is handled. Unregistering first means one result is delivered.
     * postAtFrontOfQueue runs the listener on the main thread ahead of messages already queued
     * there.
     */
    override fun onPluginFirstInstallResult(packageName: String?, result: Boolean) {
        if ("com.alvabex.tv.plugin" == packageName) {
            XGPluginHelper.unRegisterPluginFirstInstallResult(this)
            MainThreadHandler.getHandler().postAtFrontOfQueue(Runnable {
                ImportantLog.d("xg_plugin", "enter plugin: $result")
                listenerRef?.get()?.apply {
                    if (result) {
                        onPluginReady()
                    } else {
                        onPluginFailed()
                    }
                }
            })
        }
    }

    /**
     * Unlike the outer class, this callback holds the listener strongly until the plugin with the
     * matching package loads.
     */
    class PluginLoadCallback(private val listener: LaunchListener) : PluginLoadListener {

        override fun onPluginLoaded(packageName: String) {
            if ("com.alvabex.tv.plugin" == packageName) {
                XGPluginHelper.unRegisterPluginLoadResult(this)
                listener.onPluginReady()
            }
        }
    }

    init {
        // Runs after the property initializers above, so listenerRef stays null until this point.
        listenerRef = WeakReference(listener)
    }
}
