/*
 * Shows the progress of an app update download and hands a finished APK to the installer.
 * onCreateView binds the views, then calls installOrDownload: an APK that is already ready is
 * installed at once, otherwise the download starts along with a ProgressPollThread. That thread
 * polls UpdateHelper every 300 ms and posts progress messages to a WeakHandler. When updating
 * stops, it posts a check message that re-runs checkUpdate. checkUpdate either restarts polling or
 * shows completion. onDestroyView cancels the thread and clears queued messages.
 */
package com.alvabex.android.tv.update

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.bytedance.common.utility.collection.WeakHandler
import com.bytedance.common.utility.persistent.SharedPrefsEditorCompat
import com.alvabex.android.tv.R
import com.pluto.Pluto
import android.content.SharedPreferences

class UpdateDialogFragment : Fragment(), WeakHandler.IHandler {

    private var rootView: View? = null
    private var updateHelper: UpdateHelper? = null
    private var appName: String? = null
    /**
     * Created in initViews and stays null until then. The poll thread skips posting when it is
     * null.
     */
    var handler: Handler? = null
        private set
    private var updateThread: ProgressPollThread? = null

    private var titleText: TextView? = null
    private var contentView: View? = null
    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null

    /**
     * Message codes handled in handleMsg. 1 carries progress in arg1/arg2, and 2 asks for
     * checkUpdate.
     */
    private val progressMsgWhat = 1
    val checkMsgWhat = 2

    private var unknownSizeText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.dialog_update_layout, container, false)
        // Uses the application context, so the helper does not hold this fragment's activity.
        updateHelper = UpdateHelper.getInstance(inflater.context.applicationContext)
        initViews()
        val arguments = arguments
        installOrDownload()
        // If the helper reports updating, this replaces the poller that installOrDownload just
        // started with a fresh one.
        checkUpdate()
        return rootView
    }

    private fun initViews() {
        handler = WeakHandler(this)
        val depend = UpdateHelper.getDepend()
        appName = depend.getStringAppName()
        unknownSizeText = getString(R.string.ssl_update_unknown_size)
        titleText = rootView?.findViewById<View>(R.id.title_tv) as TextView
        contentView = rootView?.findViewById<View>(R.id.content_view)
        progressBar = rootView?.findViewById<View>(R.id.progress_bar) as ProgressBar
        progressText = rootView?.findViewById<View>(R.id.progress_tv) as TextView
    }

    fun checkUpdate() {
        if (updateHelper != null && updateHelper!!.isUpdating) {
            if (updateThread != null) {
                updateThread!!.cancel()
            }
            updateThread = ProgressPollThread()
            updateThread!!.start()
        } else if (updateHelper!!.isRealCurrentVersionOut) {
            if (updateHelper!!.getUpdateReadyApk() != null) {
                onDownloadComplete()
            }
        }
    }

    fun installOrDownload() {
        val readyApk = updateHelper!!.getUpdateReadyApk()
        if (readyApk != null) {
            UpdateHelper.getDepend().installApk4Upgrade(context, readyApk)
        } else {
            updateHelper!!.startDownload()
            if (updateThread != null) {
                updateThread!!.cancel()
            }
            updateThread = ProgressPollThread()
            updateThread!!.start()
        }
    }

    override fun handleMsg(msg: Message) {
        // fragment被detach后不处理handler的消息
        if (this.isDetached) {
            return
        }
        val what = msg.what
        if (what == checkMsgWhat) {
            checkUpdate()
        } else if (what == progressMsgWhat) {
            // arg1 is the current amount and arg2 the maximum, both copied from ProgressCounter by
            // the poll thread.
            updateProgress(msg.arg1, msg.arg2)
        }
    }

    /**
     * Uses binary units. For example, 1572864 gives "1.50 MB", 2048 gives "2.00 KB" and 512 gives
     * "512 B". The decimal separator follows the default locale.
     */
    fun formatSize(size: Int): String {
        return when {
            size >= 1024 * 1024 -> String.format("%.2f MB", size / (1024f * 1024f))
            size >= 1024 -> String.format("%.2f KB", size / (1024f))
            else -> String.format("%d B", size)
        }
    }

    fun updateProgress(current: Int, max: Int) {
        val s = unknownSizeText
        var precent: Int
        // With an unknown maximum (max <= 0), any progress at all shows a fixed 10%.
        if (current > 0) {
            precent = 10
        } else {
            precent = 0
        }
        if (max > 0) {
            formatSize(max)
            // The 100L keeps the product from overflowing Int for large sizes. For example,
            // current 3000000 with max 4000000 gives 75.
            precent = (100L * current / max).toInt()
            // Capped at 99, so 100% is shown only by onDownloadComplete.
            if (precent > 99) {
                precent = 99
            }
        }
        progressBar!!.progress = precent
        progressText!!.text = "已更新$precent%"
    }

    fun onDownloadComplete() {
        progressBar!!.progress = 100
        progressText!!.text = "下载完成"
        // The event and the install_event flag are recorded only when a ready APK exists. The
        // progress UI is set to 100% either way.
        val readyApk = updateHelper!!.getUpdateReadyApk()
        if (readyApk != null) {
            UpdateHelper.getDepend().onEventV3(
                "upgrade_install_start",
                "current_version",
                (UpdateHelper.getDepend().getManifestVersionCode().toString() + " " +
                        UpdateHelper.mInstance.mCurrentVersion.toString()),
                "upgrade_version",
                UpdateHelper.getDepend().getLastVersion().toString(),
                "source",
                "mine"
            )
            // The installer itself is started once: by installOrDownload for an apk ready at the
            // start, else by UpdateHelper.notifyDownloadReady when the download ends.
            var editor: SharedPreferences.Editor? = null
            val sp: SharedPreferences? = context?.let { Pluto.getSharedPreferences(it, "update_info", Context.MODE_PRIVATE) }
            if (sp != null) {
                editor = sp.edit()
            }
            // Stored in the "update_info" preferences, which are written only while the fragment
            // has a context.
            editor?.putBoolean("install_event", true)
            SharedPrefsEditorCompat.apply(editor)
        }
    }

    override fun onDestroyView() {
        // Cancelling takes the same lock the thread holds around each send. So once cancel
        // returns, no new message is posted, and the line below clears any already queued.
        updateThread?.cancel()
        updateThread = null
        handler?.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }


    /**
     * An inner class, so each poll reads the fragment's current handler and message codes.
     */
    inner class ProgressPollThread : Thread() {
        @Volatile
        private var cancelled = false
        /**
         * Reused on every poll. getProgress fills it in before its values are copied into the
         * message.
         */
        private val progressInfo = ProgressCounter()

        /**
         * Shares the thread's monitor with the synchronized block in run, so setting the flag
         * cannot fall between the check and the send.
         */
        @Synchronized
        fun cancel() {
            // Stops posting; the loop ends at its next poll.
            cancelled = true
        }

        override fun run() {
            while (true) {
                try {
                    // An interrupt is swallowed, so the loop only ends through the checks below.
                    sleep(300)
                } catch (e: Exception) {
                }
                // Exits once cancelled or once the helper stops updating, which covers both a
                // finished and a stopped download.
                if (cancelled || !UpdateHelper.mInstance.isUpdating) {
                    break
                }
                UpdateHelper.mInstance.getProgress(progressInfo)
                val msg: Message? = handler?.obtainMessage(progressMsgWhat)
                if (msg != null) {
                    msg.arg1 = progressInfo.current
                }
                if (msg != null) {
                    msg.arg2 = progressInfo.max
                }
                synchronized(this) {
                    if (!cancelled) {

                        handler?.sendMessage(msg)
                    }
                }
            }
            // A normal end triggers checkUpdate, which shows completion if the APK is ready. A
            // cancelled thread posts nothing.
            if (!cancelled) {
                handler?.sendEmptyMessage(checkMsgWhat)
            }
        }

    }
}
