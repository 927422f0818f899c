/*
 * Provides host-side values through the interface `a`: the host application context, a fixed CN
 * app type, and an info object built from the app id, server device id, version name, URL-encoded
 * device model, OS release and network availability. `getRouter` and `cleanExtraMockCacheIfNeed`
 * only write a log line. The version name comes from a package lookup that can be blocked by a
 * privacy check.
 */
package com.alvabex.android.tv.anywheredoor

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.alvabex.android.common.businesslib.common.app.BaseApplication
import com.alvabex.android.common.businesslib.common.network.NetworkUtilsCompat2
import com.alvabex.android.common.businesslib.plugin.multidex.MultiDexLogger
import com.alvabex.android.tv.hook.PrivacyApiHookHelper
import com.alvabex.hostcommon.proxy.utils.HostApplicationUtils
import com.ss.android.anywheredoor_api.b.a
import com.ss.android.anywheredoor_api.b.b
import com.ss.android.anywheredoor_api.constant.AppType
import com.ss.android.common.applog.TeaAgent
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class AnyDoorDepend : a {
    override fun getContext(): Context {
        return HostApplicationUtils.getContext()
    }

    override fun getRouter(): b? {
        MultiDexLogger.log(TAG, "可选功能:getRouter 暂不处理")
        return null
    }

    override fun cleanExtraMockCacheIfNeed() {
        MultiDexLogger.log(TAG, "可选功能:cleanExtraMockCacheIfNeed 暂不处理")
    }

    override fun getAppType(): AppType {
        return AppType.CN
    }

    @Throws(PackageManager.NameNotFoundException::class, UnsupportedEncodingException::class)
    override fun getAppInfo(): com.ss.android.anywheredoor_api.c.a {
        val appId = BaseApplication.getInst().aid.toString()
        val deviceId = TeaAgent.getServerDeviceId()
        val versionName =
            getPackageInfoRedirect(context.packageManager, context.packageName, 0)!!.versionName
        // `URLEncoder` with UTF-8 turns spaces into plus signs, so a model such as "Pixel 4"
        // becomes "Pixel+4".
        val deviceModel = URLEncoder.encode(Build.MODEL, "UTF-8")
        val networkEnabled = NetworkUtilsCompat2.isNetworkAvailable()
        val osVersion = Build.VERSION.RELEASE
        return com.ss.android.anywheredoor_api.c.a(
            appId,
            null,
            deviceId,
            versionName,
            deviceModel,
            osVersion,
            null,
            networkEnabled
        )
    }

    @Throws(PackageManager.NameNotFoundException::class)
    private fun getPackageInfoRedirect(
        manager: PackageManager,
        packageName: String,
        flags: Int
    ): PackageInfo? {
        // The lookup is blocked only when the privacy check is not yet satisfied and the package
        // is on the block list; otherwise the real `PackageManager` query runs.
        return if (!PrivacyApiHookHelper.isPrivacyOk() && PrivacyApiHookHelper.blackPackage.contains(
                packageName
            )
        ) {
            // Reports the blocked access before returning null instead of calling
            // `PackageManager`.
            PrivacyApiHookHelper.uploadException()
            null
        } else {
            manager.getPackageInfo(packageName, flags)
        }
    }

    companion object {
        private const val TAG = "AnyDoorDepend"
    }
}
