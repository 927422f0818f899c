/*
 * Hands this activity to the plugin service once the plugin can run. On create it may store a
 * detail deep link as the open_url extra. It then either calls onSchemaCreate at once or starts a
 * PluginLaunchChecker, whose ready, failed and installing callbacks land in the overrides below.
 * On a fresh install that start step waits on the privacy queue and a privacy dialog may be shown.
 * Entry and finish apply the same transition, and destroy notifies the plugin service.
 */
package com.alvabex.android.business.tvbase.base.app.schema

import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.bytedance.common.utility.UIUtils
import com.alvabex.android.business.tvbase.base.app.schema.widget.LoadingImageView
import com.alvabex.android.common.PrivacyDialogUtils
import com.alvabex.android.common.businesslib.common.app.BaseApplication
import com.alvabex.android.common.businesslib.common.monitor.StartupMonitor
import com.alvabex.android.common.businesslib.legacy.util.ActivityTransition
import com.alvabex.android.privacy.NewUserPrivacyDialogV2
import com.alvabex.android.tv.hostbase.service.IPluginService
import com.alvabex.android.tv.service.launch.PluginLaunchChecker
import com.alvabex.hostcommon.proxy.common.activity.LifeAwareActivity
import com.alvabex.hostcommon.proxy.utils.LaunchUtils
import com.veldavia.builddependencies.dependency.ServiceManager

open class AdsAppActivity : LifeAwareActivity(), PluginLaunchChecker.LaunchListener {

    /**
     * Set only when the plugin check actually runs; it stays null on the skip path or while the
     * privacy block is still queued.
     */
    private var launcher: PluginLaunchChecker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val channel = BaseApplication.getInst().channel
        // This is a case-insensitive substring match on the channel name, and the extra is only
        // added when the intent carries a non-empty videoId.
        if (channel != null && channel.lowercase().contains("tcl")) {
            val detailUrl = buildDetailUrl()
            if (detailUrl != null) {
                intent.putExtra("open_url", detailUrl)
            }
        }
        ActivityTransition.overrideTransition(this, 1)
        // If the intent has no is_from_self extra, the default is whether the main launch has
        // finished, so a process that has already launched skips installation.
        val skipPluginInstalling = intent.getBooleanExtra("is_from_self", LaunchUtils.isMainLaunchFinished())
        val skipLoading = intent.getBooleanExtra("skip_plugin", false)
        // On a fresh install the block runs now if privacy is already confirmed. Otherwise it
        // waits in PrivacyDialogUtils until runPendingBlocks is called.
        if (PrivacyDialogUtils.enableNewUserExperiment()) {
            PrivacyDialogUtils.runWhenPrivacyConfirmed {
                if (skipPluginInstalling || skipLoading) {
                    ServiceManager.getService(IPluginService::class.java)?.onSchemaCreate(this)
                } else {
                    launcher = PluginLaunchChecker(this)
                    launcher?.startCheck()
                }
            }
            // The dialog appears only while no agreement is stored, so a user who has already
            // confirmed goes straight through.
            if (StartupMonitor.isFreshInstall() && !PrivacyDialogUtils.isPrivacyConfirmed()) {
                NewUserPrivacyDialogV2(this).show()
            }
        } else {
            if (skipPluginInstalling || skipLoading) {
                ServiceManager.getService(IPluginService::class.java)?.onSchemaCreate(this)
            } else {
                launcher = PluginLaunchChecker(this)
                launcher?.startCheck()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ServiceManager.getService(IPluginService::class.java)?.onSchemaDestroy(this)
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * The checker calls this when the plugin is ready; it does the same hand-off as the skip path
     * in onCreate.
     */
    override fun onPluginReady() {
        ServiceManager.getService(IPluginService::class.java)?.onSchemaCreate(this)
    }

    override fun onPluginFailed() {
        finish()
    }

    override fun onPluginInstalling() {
        // From version code 388 upward no overlay is added. Below that, a full-screen layer with a
        // centred 45dp spinner is laid over the decor view.
        if (BaseApplication.getInst().versionCode >= 388) {
            return
        }

        //show loading
        val decorView = window.decorView
        // The overlay uses FrameLayout params, so any other decor type gets no loading view.
        if (decorView !is FrameLayout) {
            return
        }
        val relativeLayout = RelativeLayout(this)
        relativeLayout.background = resources.getDrawable(2130837617)
        relativeLayout.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )
        val loadingImageView = LoadingImageView(this)
        val size = UIUtils.dip2Px(this, 45f).toInt()
        val params = RelativeLayout.LayoutParams(size, size)
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        loadingImageView.layoutParams = params
        relativeLayout.addView(loadingImageView)
        decorView.addView(relativeLayout)
    }

    override fun finish() {
        super.finish()
        // Applied after super.finish, matching the call made on entry in onCreate.
        ActivityTransition.overrideTransition(this, 1)
    }


    /***
     * snssdk1840://detail/enter_detail?album_id={videoId}&episode_id={episodeId}&video_start_pos={currentPosition}&enter_from={cmdInfo}
     */
    private fun buildDetailUrl(): String? {
        // Returns null when videoId is missing or empty. Other values are appended as-is, without
        // encoding, and only when non-empty. For example, videoId 42 and episodeId 7 with nothing
        // else give a URL ending album_id=42&episode_id=7.
        val url = StringBuilder()
        url.append("snssdk1840://detail/enter_detail?album_id=")
        val videoId = intent.getStringExtra("videoId")
        if (videoId.isNullOrEmpty()) {
            return null
        }
        url.append(videoId)
        val episodeId = intent.getStringExtra("episodeId")
        if (!episodeId.isNullOrEmpty()) {
            url.append("&episode_id=").append(episodeId)
        }
        val currentPosition = intent.getStringExtra("currentPosition")
        if (!currentPosition.isNullOrEmpty()) {
            url.append("&video_start_pos=").append(currentPosition)
        }
        val cmdInfo = intent.getStringExtra("cmdInfo")
        if (!cmdInfo.isNullOrEmpty()) {
            url.append("&enter_from=").append(cmdInfo)
        }
        return url.toString()
    }
}
