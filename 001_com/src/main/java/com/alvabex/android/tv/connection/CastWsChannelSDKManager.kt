/*
 * Owns one WebSocket channel for the whole process, built on WsChannelSdk2. init registers the
 * channel once, using a ChannelInfo made from host identifiers, the test environment headers and
 * the host cookie. reconnect rebuilds that ChannelInfo and passes it to the same channel through
 * onParamChanged. sendMessage and isConnected do nothing, or return false, until registration has
 * succeeded. pendingDependHostReconnect lets callers put off a reconnect until
 * checkIfNeedReconnect runs, and onEventV3 reports the time from registration to the first
 * connection result.
 */
package com.alvabex.android.tv.connection

import android.os.SystemClock
import android.webkit.CookieManager
import com.bytedance.common.utility.Logger
import com.bytedance.common.utility.android.ManifestData
import com.bytedance.common.wschannel.ChannelInfo
import com.bytedance.common.wschannel.WsChannel
import com.bytedance.common.wschannel.WsChannelSdk2
import com.bytedance.common.wschannel.app.OnMessageReceiveListener
import com.bytedance.common.wschannel.model.WsChannelMsg
import com.alvabex.android.tv.connection.config.channel.WsChannelConfigProvider
import com.alvabex.hostcommon.proxy.common.applog.AppLogCompat
import com.alvabex.hostcommon.proxy.utils.HostApplicationUtils
import com.alvabex.hostcommon.proxy.utils.NetHostProxyUtils
import com.alvabex.hostcommon.proxy.utils.XGBoeProxyHelper
import com.alvabex.jupiter.JupiterFlags
import com.ss.android.common.applog.TeaAgent
import java.util.concurrent.atomic.AtomicBoolean

object CastWsChannelSDKManager {

    private const val TAG = "CastWsChannelSDKManager"
    /**
     * Stays null until initInternal registers the channel, which is why every use goes through a
     * safe call.
     */
    private var wsChannel: WsChannel? = null
    /**
     * Held atomically so that concurrent init calls register at most one channel.
     */
    private var hasInit = AtomicBoolean(false)
    internal var messageReceiveListener: OnMessageReceiveListener? = null
    /**
     * Zero means no measurement is pending, so onEventV3 reports only once for each registration.
     */
    private var startConnectTime: Long = 0L

    var pendingDependHostReconnect = false

    @Throws(Throwable::class)
    fun init() {
        try {
            // Only the caller that flips the flag from false to true runs initInternal; later
            // calls return without doing anything.
            if (hasInit.compareAndSet(false, true)) {
                initInternal()
            }
        } catch (e: Exception) {
            // Clearing the flag on failure lets a later init try to register again, and the
            // exception is still passed to the caller.
            hasInit.compareAndSet(true, false)
            throw e
        }
    }

    fun registerMsgReceiveListener(listener: OnMessageReceiveListener?) {
        messageReceiveListener = listener
    }

    fun sendMessage(msg: WsChannelMsg) {
        wsChannel?.sendMsg(msg, null)
    }

    fun isConnected(): Boolean {
        return wsChannel?.isConnected ?: false
    }

    fun checkIfNeedReconnect() {
        Logger.d(TAG, "check if need reconnect after connect host，result：$pendingDependHostReconnect")
        if (pendingDependHostReconnect) {
            // reconnect catches its own failures, so the pending flag is cleared even when
            // rebuilding the parameters fails.
            reconnect()
            pendingDependHostReconnect = false
        }
    }

    fun reconnect() {
        try {
            val info = channelInfo()
            // Hands newly built parameters, such as a changed cookie or environment, to the
            // existing channel; nothing happens if init has not run.
            wsChannel?.onParamChanged(info)
        } catch (e: Throwable) {
            Logger.e(TAG, "重连失败")
        }
    }

    private fun initInternal() {
        startConnectTime = SystemClock.elapsedRealtime()
        val channelInfo = channelInfo()
        wsChannel = WsChannelSdk2.registerChannel(
            HostApplicationUtils.getApplication(),
            channelInfo,
            WsChannelMessageReceiver()
        )
    }

    internal fun onEventV3(result: String?) {
        // For example, a start of 10000 and a current time of 10350 report a cost of "350"
        // milliseconds.
        if (startConnectTime > 0) {
            val cost = SystemClock.elapsedRealtime() - startConnectTime
            AppLogCompat.onEventV3(
                "long_connection",
                "result", result,
                "cost", "$cost"
            )
            // Resetting the start time means later results after the same registration are not
            // reported.
            startConnectTime = 0L
        }
    }

    private fun updateVersionCode(): Int {
        var versionCode = HostApplicationUtils.getUpdateVersionCode()
        // A negative host value falls back to the manifest entry; if reading the manifest throws,
        // the negative value is returned unchanged.
        if (versionCode < 0) {
            try {
                versionCode = ManifestData.getInt(
                    HostApplicationUtils.getApplication(),
                    "UPDATE_VERSION_CODE"
                )
            } catch (ignored: Exception) {
                // keep the value reported by the host
            }
        }
        return versionCode
    }

    private fun channelInfo(): ChannelInfo {
        val builder = ChannelInfo.Builder.create(1)
            .setAppKey(WsChannelConfigProvider.appKey())
            .setFPID(WsChannelConfigProvider.fpid())
            .setAid(HostApplicationUtils.getAid())
            .setAppVersion(updateVersionCode())
            .setDeviceId(HostApplicationUtils.getDeviceId())
            .setInstallId(TeaAgent.getInstallId())
            .urls(mutableListOf(WsChannelConfigProvider.wsUrl()))

        val isPPE = XGBoeProxyHelper.isUsePPE()
        val isBoeEnable = XGBoeProxyHelper.isEnabled()
        val boeEnv = XGBoeProxyHelper.getEnv()
        // Environment headers are added only in BOE or PPE mode, and PPE takes precedence when
        // both are on.
        if (isBoeEnable || isPPE) {
            builder.header("X-TT-ENV", boeEnv)
            if (isPPE) {
                builder.header("X-Use-Ppe", "1")
                Logger.d(TAG, "使用ppe环境，泳道$boeEnv")
            } else {
                builder.header("X-Use-Boe", "1")
                Logger.d(TAG, "使用boe环境，泳道$boeEnv")
            }
        }

        Logger.d(TAG, "isPPE：$isPPE isBoe：$isBoeEnable env：$boeEnv")
        try {
            val cookieHeader = getCookie(
                CookieManager.getInstance(),
                NetHostProxyUtils.getHost()
            )
            // If the cookie lookup throws, the channel info is still built, just without a Cookie
            // header.
            builder.header("Cookie", cookieHeader)
            // only whether a cookie is present is logged, never its value
            Logger.d(TAG, "cookie：" + if (cookieHeader.isNullOrEmpty()) "empty" else "present")
        } catch (e: Throwable) {
            Logger.e(TAG, "获取Cookie失败", e)
        }
        return builder.builder()
    }

    // Reads the cookie under the manager's lock while the flag is set, clearing the flag afterwards.
    private fun getCookie(cookieManager: CookieManager, url: String?): String? {
        if (JupiterFlags.lockCookieManager) {
            synchronized(cookieManager) {
                val cookie = cookieManager.getCookie(url)
                // The flag is cleared while the lock is held, so only the first lookup after the
                // flag is set is synchronized.
                JupiterFlags.lockCookieManager = false
                return cookie
            }
        } else {
            return cookieManager.getCookie(url)
        }
    }
}
