/*
 * Downloads the configured plugins one at a time, in a set order, instead of letting
 * MiraMorpheusHelper fetch them automatically. start() turns auto download off, registers this
 * object as a listener and creates a worker thread whose handler runs every queue step.
 * onDownloadListLoaded records the configured names and versions and seeds a priority queue. A
 * DOWNLOAD_DELAY message checks the queue head, and DONE or FAILED pops it and schedules the next
 * check. When the queue drains, the remaining names are queued, and once none remain release()
 * undoes start().
 */
package com.alvabex.android.common.businesslib.plugin.dexopt

import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import java.util.Collections
import com.bytedance.mira.Mira
import com.bytedance.morpheus.mira.MiraMorpheusHelper
import com.bytedance.morpheus.mira.config.PluginConfig
import com.bytedance.morpheus.mira.foreground.PluginDownloadListener
import com.bytedance.morpheus.mira.foreground.PluginStateListener
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings

object PluginInitDispatcher: PluginStateListener,
    PluginDownloadListener {

    /**
     * DELAY checks the head, DONE and FAILED advance the queue, DISPATCH_START queues every
     * pending name, and INIT_COMPLETE drops one named plugin.
     */
    private const val MSG_WHAT_PLUGIN_DOWNLOAD_DELAY = 2020
    private const val MSG_WHAT_PLUGIN_DOWNLOAD_DONE = 2021
    private const val MSG_WHAT_PLUGIN_DOWNLOAD_FAILED = 2022
    private const val MSG_WHAT_PLUGIN_DISPATCH_START = 2023
    private const val MSG_WHAT_PLUGIN_INIT_COMPLETE = 2024

    private var started = false
    private var released = false
    /**
     * Null until the first list loads; names are removed as each is handled, so this holds what is
     * still pending and its emptiness triggers release.
     */
    private var pluginNames: HashSet<String>? = null
    private var pluginVersions: HashMap<String, Int>? = null
    private var workerThread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * Synchronized because onPluginEvent reads the head on the listener's thread while the worker
     * thread mutates the list.
     */
    private val downloadQueue: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())

    private val MessageCallback: Handler.Callback = Handler.Callback {
        when (it.what) {
            MSG_WHAT_PLUGIN_DOWNLOAD_DELAY -> processQueue()
            MSG_WHAT_PLUGIN_DOWNLOAD_DONE,
            MSG_WHAT_PLUGIN_DOWNLOAD_FAILED -> {
                if (downloadQueue.isNotEmpty()) {
                    downloadQueue.removeAt(0).apply {
                        pluginNames?.remove(this)
                    }
                    // DONE waits qualityPluginDownloadDelay milliseconds before the next check,
                    // while FAILED (nothing to download) moves on at once with a delay of 0.
                    val delay = if (it.what == MSG_WHAT_PLUGIN_DOWNLOAD_DONE) {
                        AppSettings.getInstance().qualityPluginDownloadDelay.get()
                    } else {
                        0
                    }.toLong()
                    handler?.sendEmptyMessageDelayed(MSG_WHAT_PLUGIN_DOWNLOAD_DELAY, delay)
                }
            }
            MSG_WHAT_PLUGIN_DISPATCH_START -> queueAllPlugins()
            MSG_WHAT_PLUGIN_INIT_COMPLETE -> {
                // A missing or non-String obj ends handling without removing anything.
                val pluginName = it.obj as? String ?: return@Callback true
                downloadQueue.remove(pluginName)
                pluginNames?.remove(pluginName)
            }
        }
        true
    }

    @JvmStatic
    fun start() {
        if (started) {
            return
        }
        started = true
        // Auto download is off while this dispatcher runs, so only its queue decides when a plugin
        // is fetched.
        MiraMorpheusHelper.setAutoDownloadEnabled(false)
        MiraMorpheusHelper.addStateListener(this)
        MiraMorpheusHelper.addDownloadListener(this)
        workerThread = HandlerThread("plugin_init_dispatcher_thread").also { it.start() }
        // All callbacks run serially on this worker looper, so queue steps never overlap.
        handler = Handler(workerThread!!.looper, MessageCallback)
    }

    private fun release() {
        released = true
        MiraMorpheusHelper.setAutoDownloadEnabled(true)
        MiraMorpheusHelper.removeStateListener(this)
        MiraMorpheusHelper.removeDownloadListener(this)
        // quitSafely, available from API 18, still delivers messages already due; plain quit drops
        // every pending message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            workerThread?.quitSafely()
        } else {
            workerThread?.quit()
        }
        // With the handler cleared, later sends become no-ops.
        handler = null
    }

    override fun onPluginEvent(packageName: String?, plugineEvent: Int) {
        // With an empty queue every event is ignored, including the INIT_COMPLETE case.
        val head = synchronized(downloadQueue) { downloadQueue.firstOrNull() } ?: return
        "onEvent -> $packageName: eventcode: $plugineEvent"
        // Event codes at or above 21000, or in 11001..19999, for the head plugin finish it; code
        // 21000 for any other plugin removes that plugin so it is not fetched later.
        if (packageName == head && (plugineEvent >= 21000 || plugineEvent in 11001..19999)) {
            handler?.sendEmptyMessage(MSG_WHAT_PLUGIN_DOWNLOAD_DONE)
        } else if (plugineEvent == 21000) {
            val message = handler?.obtainMessage()?.apply {
                what = MSG_WHAT_PLUGIN_INIT_COMPLETE
                obj = packageName
            }
            handler?.sendMessage(message)
        }
    }

    override fun onDownloadListLoaded(plugins: List<PluginConfig>?) {
        // Only the first loaded list is used.
        if (pluginNames != null) {
            return
        }
        if (plugins != null && plugins.isEmpty()) {
            release()
            return
        }
        // Names not in this set are skipped when they reach the head, so seeded names missing from
        // the config cost no download.
        pluginNames = plugins!!.map(PluginConfig::packageName).toHashSet()
        pluginVersions = hashMapOf<String, Int>().apply {
            plugins.forEach { this[it.packageName] = it.versionCode }
        }
        seedQueue()
    }

    // Plugins fetched first; the remaining configured ones are queued afterwards.
    private fun seedQueue() {
        downloadQueue.add("com.xsg.tv.plugin")
        downloadQueue.add("com.alvabex.tv.plugin")
        downloadQueue.add("com.ss.mediakit.medialoader")
        downloadQueue.add("com.alvabex.tv.cast")
        downloadQueue.add("com.alvabex.tv.lelink")
        downloadQueue.add("com.alvabex.tv.plugin.purchase")
        // If start() has not run, handler is null and this first check is never scheduled.
        handler?.sendEmptyMessageDelayed(
            MSG_WHAT_PLUGIN_DOWNLOAD_DELAY,
            AppSettings.getInstance().qualityPluginDownloadDelay.get().toLong()
        )
    }

    private fun queueAllPlugins() {
        pluginNames?.let {
            // Re-queues every still-pending name in HashSet iteration order, which is unspecified.
            downloadQueue.addAll(it)
        }
        handler?.sendEmptyMessage(MSG_WHAT_PLUGIN_DOWNLOAD_DELAY)
    }

    private fun processQueue() {
        val local = pluginNames ?: return
        // Empty queue: release if nothing is pending, otherwise start the second phase after
        // qualityPluginPriorityDelay.
        if (downloadQueue.isEmpty()) {
            if (local.isNullOrEmpty()) {
                release()
            } else {
                handler?.sendEmptyMessageDelayed(
                    MSG_WHAT_PLUGIN_DISPATCH_START,
                    AppSettings.getInstance().qualityPluginPriorityDelay.get().toLong()
                )
            }
            return
        }
        val pluginMessage = downloadQueue[0]
        val plugin = Mira.getPlugin(pluginMessage)
        // Example: a head name absent from the config, or unknown to Mira, posts FAILED and is
        // popped with no delay.
        if (local.contains(pluginMessage).not().or(plugin == null)) {
            "$pluginMessage 插件无需更新"
            handler?.sendEmptyMessage(MSG_WHAT_PLUGIN_DOWNLOAD_FAILED)
        } else if (plugin!!.isVersionInstalled(pluginVersions?.get(pluginMessage) ?: 0)) {
            "${pluginVersions?.get(pluginMessage) ?: 0}版本 $pluginMessage 插件已经安装"
            // A missing version defaults to 0 in this check.
            handler?.sendEmptyMessage(MSG_WHAT_PLUGIN_DOWNLOAD_DONE)
        } else {
            "开始下载插件: $pluginMessage"
            // The queue stays on this head until onPluginEvent reports an event for it.
            MiraMorpheusHelper.startImmediateDownload(pluginMessage)
        }
    }
}
