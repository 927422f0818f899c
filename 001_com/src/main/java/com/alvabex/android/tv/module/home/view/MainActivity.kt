/*
 * Splash activity that holds the launch until PluginLaunchChecker reports back through
 * onPluginReady, onPluginFailed or onPluginInstalling. onCreate sets orientation, theme and trace
 * span, then starts the check either right away or once privacy is confirmed. When the plugin is
 * ready, a hooked intent is forwarded, certain channels are redirected to AdsAppActivity, or else
 * the activity is handed to IPluginService.onSplashCreate. Later lifecycle and input callbacks go
 * to IPluginService first; a true result skips the default handling.
 */
package com.alvabex.android.tv.module.home.view

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.WindowManager

import com.alvabex.android.business.tvbase.base.app.schema.AdsAppActivity
import com.alvabex.android.common.PrivacyDialogUtils
import com.alvabex.android.common.businesslib.common.app.BaseApplication
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings
import com.alvabex.android.common.businesslib.common.monitor.LaunchTraceUtils
import com.alvabex.android.common.businesslib.common.monitor.StartupMonitor
import com.alvabex.android.common.businesslib.legacy.marker.LegacyMarker
import com.alvabex.android.common.businesslib.legacy.util.ActivityTransition
import com.alvabex.android.privacy.NewUserPrivacyDialogV2
import com.alvabex.android.tv.R
import com.alvabex.android.tv.hostbase.service.IPluginService
import com.alvabex.android.tv.service.launch.PluginLaunchChecker
import com.alvabex.hostcommon.proxy.common.activity.LifeAwareActivity
import com.alvabex.hostcommon.proxy.utils.DebugUtils
import com.veldavia.builddependencies.dependency.ServiceManager

class MainActivity : LifeAwareActivity(), LegacyMarker, PluginLaunchChecker.LaunchListener {

    /**
     * Assigned before applyStartupTheme runs, so the theme choice can ask whether the plugin is
     * missing.
     */
    private var launcher: PluginLaunchChecker? = null
    /**
     * Captured in onCreate and read in onPluginReady.
     */
    private var launchIntent: Intent? = null

    /**
     * resId is ignored: the hebei channel always gets the transparent style, every other channel
     * the base style. applyStartupTheme calls super.setTheme to bypass this choice.
     */
    override fun setTheme(resId: Int) {
        val app = BaseApplication.getInst()
        if ("hebei" == app.channel) {
            super.setTheme(R.style.transparent)
        } else {
            super.setTheme(R.style.base)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 如果是测试版本且 “竖屏开关”未打开，则需要再启动页将屏幕设为横屏
        if (DebugUtils.isTestChannel() && !AppSettings.getInstance().debugScreenSensor.enable()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        // The matching endSpan is in onPluginReady.
        LaunchTraceUtils.startSpan("START_UP", "Plugin.mainWaitLoad")
        launcher = PluginLaunchChecker(this)
        applyStartupTheme()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        )
        super.onCreate(savedInstanceState)
        launchIntent = intent
        val app = BaseApplication.getInst()
        // On hebei with no open_url the activity closes before any plugin check starts.
        if ("hebei" == app.channel && TextUtils.isEmpty(intent.getStringExtra("open_url"))) {
            finish()
            return
        }
        val activity = this@MainActivity
        ActivityTransition.overrideTransition(activity, 1)
        if (PrivacyDialogUtils.enableNewUserExperiment()) {
            PrivacyDialogUtils.runWhenPrivacyConfirmed { // 隐私已同意后再开始检测插件
                // Both branches schedule the launch stage before startCheck, keeping the same
                // order.
                StartupMonitor.scheduleAdvanceLaunchStage()
                launcher?.startCheck()
            }
            // 如果是首次安装且没有接受隐私策略，显示新版隐私弹窗
            if (StartupMonitor.isFreshInstall() && !PrivacyDialogUtils.isPrivacyConfirmed()) {
                // Only a fresh install that has not agreed yet shows the dialog; otherwise the
                // check has already run with the earlier confirmation.
                NewUserPrivacyDialogV2(activity).show()
            }
        } else {
            StartupMonitor.scheduleAdvanceLaunchStage()
            launcher?.startCheck()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ServiceManager.getService(IPluginService::class.java)?.let {
            it.onSplashDestroy(this)
        }
    }

    /**
     * 插件准备就绪
     */
    override fun onPluginReady() {
        LaunchTraceUtils.endSpan("START_UP", "Plugin.mainWaitLoad")
        launchIntent?.let { intent ->
            intent.extras?.let {
                // A hooked intent always ends the splash here, and onSplashCreate is never called
                // for it.
                if (it.containsKey("proxy_instrumentation_hook_intent")) {
                    // 拦截到意图直接启动
                    val realIntent = intent.getParcelableExtra<Intent>("proxy_instrumentation_hook_intent")
                    // Only an intent aimed at this app's own package is forwarded; the copy has
                    // every URI-grant flag removed so it carries no URI permission grants.
                    if (realIntent != null && realIntent.component?.packageName == packageName) {
                        val targetIntent = Intent(realIntent)
                        targetIntent.removeFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
                        )
                        startActivity(targetIntent)
                    }
                    finish()
                    return
                }
            }

            val url = intent.getStringExtra("open_url")
            val app = BaseApplication.getInst()
            if ("joyu_fujian" == app.channel ||
                "joyu_henan" == app.channel
            ) {
                // Example: on joyu_henan, an open_url starting with snssdk and containing 1840
                // anywhere opens AdsAppActivity with skip_plugin set; the same text with another
                // prefix falls through to onSplashCreate.
                if (!TextUtils.isEmpty(url) && url!!.startsWith("snssdk") && url.contains("1840")) {
                    val webUri = Uri.parse(url)
                    val webIntent = Intent(this, AdsAppActivity::class.java)
                    webIntent.putExtra("skip_plugin", true)
                    webIntent.data = webUri
                    startActivity(webIntent)
                    finish()
                    return
                }
            }
        }
        // Reached when there is no launch intent, no hooked intent and no channel redirect.
        ServiceManager.getService(IPluginService::class.java)?.let {
            it.onSplashCreate(this)
        }
    }

    /**
     * 插件下载、安装、load均失败
     */
    override fun onPluginFailed() {
        // No IPluginService callback runs on failure; the splash just closes.
        finish()
    }

    /**
     * The splash theme stays on screen while the plugin installs; nothing more is shown.
     */
    override fun onPluginInstalling() {
    }

    override fun enableFrescoDoubleCheck(): Boolean {
        val settings = AppSettings.getInstance()
        // Fresco double check is on exactly when async Fresco init is off.
        return !settings.asyncInitFresco.enable()
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish so leaving uses the same transition as opening in onCreate.
        ActivityTransition.overrideTransition(this, 1)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        ServiceManager.getService(IPluginService::class.java)?.let {
            it.onSplashNewIntent(intent)
        }
    }

    override fun onBackPressed() {
        // When the service is absent or returns false, the default back handling runs.
        ServiceManager.getService(IPluginService::class.java)?.let {
            if (it.onSplashBackPressed()) {
                return
            }
        }
        super.onBackPressed()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle?) {
        ServiceManager.getService(IPluginService::class.java)?.let {
            // A true result means the superclass never saves the instance state.
            if (it.onSplashSaveInstanceState(savedInstanceState)) {
                return
            }
        }
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        ServiceManager.getService(IPluginService::class.java)?.let {
            if (it.onSplashWindowFocusChanged(hasFocus)) {
                return
            }
        }
        super.onWindowFocusChanged(hasFocus)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        ServiceManager.getService(IPluginService::class.java)?.let {
            // true here reports the key as consumed without the default dispatch.
            if (it.dispatchSplashKeyEvent(event)) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun applyStartupTheme() {
        // 开关开启且插件未缺失时，切换到启动页主题
        if (AppSettings.getInstance().skipSplashLoading.enable()) {
            // super.setTheme is used directly so the channel choice in setTheme does not replace
            // the launch-screen style.
            if (launcher == null || !launcher!!.isPluginMissing()) {
                super.setTheme(R.style.launch_screen)
            }
        }
    }
}
