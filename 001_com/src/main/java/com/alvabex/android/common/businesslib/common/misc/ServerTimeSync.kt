/*
 * Checks whether the device clock's year matches a server-reported time and, when it differs, sets
 * a flag and shows a delayed warning toast. startTimeCheck either reuses the state saved in
 * AppSettings, when the last check is under a day old, or fetches time_unix in the background.
 * That fetch races a 1.5 s timer, and the outcome is stored together with the check time.
 * isTimeCheckActive reports the enabled or pending state, and recoverHttpsRequest clears the flag
 * once the last fetched server year agrees with the clock.
 */
package com.alvabex.android.common.businesslib.common.misc

import com.alvabex.android.common.businesslib.common.app.settings.AppSettings
import com.alvabex.android.common.businesslib.common.network.NetHostUtils
import com.alvabex.android.common.businesslib.common.network.NetworkUtilsCompat2
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler
import com.alvabex.android.common.uilibrary.toast.ToastUtils2
import com.alvabex.android.common.businesslib.common.app.BaseApplication
import com.alvabex.lightrx.Observable
import com.alvabex.lightrx.Schedulers
import com.alvabex.lightrx.Subscriber
import com.alvabex.lightrx.Subscription
import com.alvabex.lightrx.android.schedulers.AndroidSchedulers
import com.ss.android.common.lib.AppLogNewUtils
import org.json.JSONObject
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * 监测设备系统时间是否准确
 */
object ServerTimeSync {

    private val serverHost = NetHostUtils.getApiHost()
    private val serverTimeUrl = "http://${serverHost}/vapp/tv/ping/time"

    @Volatile
    private var timeCheckEnabled = false
    @Volatile
    private var timeCheckInProgress = false
    /**
     * Server time in seconds from the last successful fetch in this process; stays -1 until then.
     */
    private var lastServerTime: Long = -1L

    @JvmStatic
    @Synchronized
    fun startTimeCheck() {
        // Example: a check saved 25 hours ago gives 9.0E7 ms, over a day, so the server is asked
        // again; a check saved 2 hours ago reuses the stored shouldDownToHttp value.
        if (isSyncStale()) {
            requestServerTime()
        } else {
            timeCheckEnabled = AppSettings.getInstance().shouldDownToHttp.enable()
            if (timeCheckEnabled) {
                // Runs on the main handler five seconds later, whether or not the flag has been
                // cleared by then.
                MainThreadHandler.getMainHandler().postDelayed({
                    showTimeWarning()
                }, 5000L)
            }
        }
    }

    private fun isSyncStale(): Boolean {
        val lastTime = AppSettings.getInstance().requestServerTime.get()
        // -1 means no check has been saved, and a negative difference means the clock moved back
        // since the saved check.
        return lastTime == -1L ||
                (System.currentTimeMillis() - lastTime).let { timeDiff ->
                    // one day in milliseconds, compared as a float
                    timeDiff > 8.64E7f || timeDiff < 0
                }
    }

    @JvmStatic
    @Synchronized
    fun isTimeCheckActive(): Boolean {
        return timeCheckEnabled || timeCheckInProgress
    }

    private fun requestServerTime() {
        // Set before the request so that isTimeCheckActive returns true while it is pending.
        timeCheckInProgress = true
        var cancelTimer: Subscription? = null
        // The network call and parsing run on an async thread and results arrive on the main
        // thread, where the state fields are changed.
        val getTimeTask = Observable.create<Any?> { subscriber ->
            try {
                val res = NetworkUtilsCompat2.getString(-1, serverTimeUrl)
                val json = JSONObject(res)
                val unix = json.getLong("time_unix")
                subscriber.onNext(unix)
                subscriber.onCompleted()
            } catch (e: Exception) {
                subscriber.onError(e)
            }
        }.subscribeOn(Schedulers.asyncThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Subscriber<Any?>() {
                override fun onNext(t: Any?) {
                    lastServerTime = (t as Number).toLong()
                    timeCheckInProgress = false
                    if (isDifferentYear(lastServerTime)) {
                        timeCheckEnabled = true
                        MainThreadHandler.getMainHandler().postDelayed({
                            showTimeWarning()
                        }, 5000L)
                    } else {
                        timeCheckEnabled = false
                    }
                    // Cancels the 1.5 s timer so a late timeout cannot reset the state that is
                    // saved next.
                    cancelTimer?.unsubscribe()
                    saveTimeCheckState()
                }

                override fun onCompleted() {
                }

                // A failed fetch still records the check time, so a startTimeCheck within a day
                // reuses the disabled flag instead of retrying.
                override fun onError(e: Throwable) {
                    timeCheckInProgress = false
                    timeCheckEnabled = false
                    saveTimeCheckState()
                    cancelTimer?.unsubscribe()
                }
            })

        // If neither callback has run within 1500 ms, the request is unsubscribed and the saved
        // time is reset to -1, so the next startTimeCheck fetches again.
        cancelTimer = Observable.timer(1500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                getTimeTask?.unsubscribe()
                resetTimeCheckState()
            }
    }

    private fun resetTimeCheckState() {
        timeCheckEnabled = false
        timeCheckInProgress = false
        AppSettings.getInstance().shouldDownToHttp.set(timeCheckEnabled)
        AppSettings.getInstance().requestServerTime.set(-1L)
    }

    private fun saveTimeCheckState() {
        AppSettings.getInstance().shouldDownToHttp.set(timeCheckEnabled)
        AppSettings.getInstance().requestServerTime.set(System.currentTimeMillis())
    }

    /**
     * time_unix is in seconds and Calendar needs milliseconds, so 90 becomes 90000; both years use
     * the default time zone.
     */
    private fun isDifferentYear(serverTimestamp: Long) : Boolean {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR);
        val serverYear = Calendar.getInstance().apply {
            timeInMillis = serverTimestamp * 1000
        }.get(Calendar.YEAR)
        return currentYear != serverYear
    }

    private fun showTimeWarning() {
        ToastUtils2.showList(BaseApplication.getInst(), arrayListOf<CharSequence>(
                "您的设备系统时间不准确",
                "校准后体验更完整哦",
            )
        )
    }

    @JvmStatic
    @Synchronized
    fun recoverHttpsRequest() {
        // Clears the flag only when the fetched year agrees with the clock, which also re-saves
        // the check time; with no fetch in this process, lastServerTime is still -1.
        if (!isDifferentYear(lastServerTime)) {
            timeCheckEnabled = false
            timeCheckInProgress = false
            saveTimeCheckState()
            AppLogNewUtils.onEventV3("recover_https_request", JSONObject())
        }
    }
}
