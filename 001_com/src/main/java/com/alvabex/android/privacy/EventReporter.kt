/*
 * Reports privacy-dialog and launch events to a backend over HTTP GET. buildEvent fills a
 * JSONObject through EventBuilder. reportEventAsync copies that object and hands it to a
 * background executor. On that thread, sendEvent adds the "vid_t2" value, puts the event together
 * with app and device fields into the query string, and appends "req_id". A response whose
 * "message" is not "success", or any thrown error, goes to reportError, which forwards it only
 * when debug logging is off.
 */
package com.alvabex.android.privacy

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import com.bytedance.article.common.monitor.stack.ExceptionMonitor
import com.bytedance.common.utility.Logger
import com.bytedance.common.utility.StringUtils
import com.bytedance.common.utility.concurrent.TTExecutors
import com.alvabex.android.common.businesslib.common.monitor.LaunchTraceUtils
import com.alvabex.android.common.businesslib.common.network.NetworkUtilsCompat2
import com.alvabex.hostcommon.proxy.utils.HostApplicationUtils
import com.alvabex.hostcommon.proxy.utils.NetHostProxyUtils
import com.alvabex.hostcommon.proxy.utils.UrlBuilder
import com.ss.android.common.applog.AppLog
import com.ss.android.deviceregister.DeviceRegisterManager
import com.ss.android.deviceregister.utils.Cdid
import java.util.LinkedList
import org.json.JSONException
import org.json.JSONObject

object EventReporter {

  /**
   * Evaluated once, when the object is first initialized, so a later change of host is not picked
   * up.
   */
  private val baseUrl = "https://${NetHostProxyUtils.getHost()}"

  class EventBuilder {
    val params = JSONObject()

    /**
     * The typed branches pick the matching JSONObject.put overload. Null is stored as
     * JSONObject.NULL so the key stays in the event, because org.json's put with a null value
     * removes the key.
     */
    fun putParam(key: String, value: Any?) {
      if (value is Boolean) {
        params.put(key, value)
      } else if (value is Int) {
        params.put(key, value.toInt())
      } else if (value is Double) {
        params.put(key, value.toDouble())
      } else if (value is Long) {
        params.put(key, value.toLong())
      } else if (value == null) {
        params.put(key, JSONObject.NULL)
      } else {
        params.put(key, value)
      }
    }
  }

  /**
   * Returns the current elapsedRealtime minus the start time kept by LaunchTraceUtils.
   */
  private fun getElapsedSinceLaunch(): Long {
    return SystemClock.elapsedRealtime() - LaunchTraceUtils.getAppStartTime()
  }

  @JvmStatic
  fun reportColdstart(showConsent: Boolean) {
    if (showConsent) {
      reportEventAsync("coldstart_private_show", buildEvent {
        putParam("duration", getElapsedSinceLaunch())
      })
    } else {
      reportEventAsync("coldstart_private_confirm_show", buildEvent {
        putParam("duration", getElapsedSinceLaunch())
      })
    }
  }

  @JvmStatic
  fun reportPrivacyChoice(isFirstTime: Boolean, isAgreed: Boolean) {
    val key =
      if (isFirstTime) "coldstart_private_choice" else "coldstart_private_confirm_choice"
    reportEventAsync(key, buildEvent {
      putParam("choice", if (isAgreed) "agree" else "disagree")
      putParam("duration", getElapsedSinceLaunch())
    })
  }

  @JvmStatic
  fun reportPreAppLaunch() {
    reportEventAsync("pre_app_launch")
  }

  @JvmStatic
  private fun reportEventAsync(
    key: String,
    params: JSONObject? = null
  ) {
    // The copy is made on the caller's thread, so later edits to the caller's object do not reach
    // the queued task. Null params become an empty object.
    val finalParams = copyJson(params) ?: JSONObject()
    execute {
      // An empty key is dropped only after the task has been queued, so nothing is sent for it.
      if (StringUtils.isEmpty(key)) {
        return@execute
      }
      try {
        finalParams.put("vid_t2", AppLog.getAbSDKVersion())
      } catch (e: JSONException) {
        Logger.i(Log.getStackTraceString(e))
      }
      sendEvent(key, finalParams, HostApplicationUtils.getContext())
    }
  }

  /**
   * Runs on the executor thread and makes the network call synchronously.
   */
  private fun sendEvent(key: String, value: JSONObject, context: Context) {
    val timestamp = System.currentTimeMillis()
    val eventUrl = StringBuilder("$baseUrl/api/event/report/")
    val appendParams = UrlBuilder(eventUrl.toString())
    appendParams.addParam("key", key)
    appendParams.addParam("value", value.toString())
    appendParams.addParam("timestamp", timestamp.toString())
    appendParams.addParam("timeCheck", Cdid.get(context))
    // If reading the client UDID throws, "cud" is left out and the request still goes ahead.
    try {
      appendParams.addParam("cud", HostApplicationUtils.readClientUDID(context))
    } catch (t: Throwable) {
    }
    appendParams.addParam("app_name", "ott")
    appendParams.addParam("channel", HostApplicationUtils.getChannel())
    appendParams.addParam("version_code", HostApplicationUtils.getVersionCode())
    appendParams.addParam("os_api", Build.VERSION.SDK_INT.toString())
    appendParams.addParam("device_type", Build.MODEL)
    appendParams.addParam("device_brand", Build.BRAND)
    try {
      var osVersion = Build.VERSION.RELEASE
      // For example, a release string of 12 characters is cut to its first 10.
      if (osVersion != null && osVersion.length > 10) {
        osVersion = osVersion.substring(0, 10)
      }
      appendParams.addParam("os_version", osVersion.toString())
    } catch (e: Exception) {
    }
    appendParams.addParam("update_version_code", HostApplicationUtils.getUpdateVersionCode())
    appendParams.addParam("manifest_version_code", HostApplicationUtils.getManifestVersionCode())
    // If updateUrl throws, the URL is used without whatever it would have added.
    val newUrl = try {
      HostApplicationUtils.updateUrl(context, appendParams.toString())
    } catch (t: Throwable) {
      appendParams.toString()
    }
    val reqId = DeviceRegisterManager.getRequestId()
    val finalUrl = appendQueryParam(newUrl, "req_id", reqId)
    try {
      // An empty response counts as no error. A non-JSON body makes the JSONObject constructor
      // throw, which the catch below reports.
      val jsonResponse = NetworkUtilsCompat2.getStringOption(200 * 1024, finalUrl, false)
      if (!StringUtils.isEmpty(jsonResponse)) {
        if ("success" != JSONObject(jsonResponse).optString("message", "")) {
          reportError(Exception("$key request failed."))
        }
      }
    } catch (t: Throwable) {
      reportError(Exception(key, t))
    }
  }

  /**
   * Returns the builder's own params object, not a copy.
   */
  fun buildEvent(action: EventBuilder.() -> Unit): JSONObject {
    val builder = EventBuilder()
    action(builder)
    return builder.params
  }

  /**
   * A shallow copy: only the top-level names are copied, so nested objects stay shared. If the
   * copy fails, the original object is returned.
   */
  private fun copyJson(json: JSONObject?): JSONObject? {
    if (json != null) {
      val keyList = LinkedList<String>()
      val it = json.keys()
      if (it != null) {
        while (it.hasNext()) {
          keyList.add(it.next() as String)
        }
        try {
          return JSONObject(json, keyList.toTypedArray())
        } catch (e: Exception) {
          Logger.i(Log.getStackTraceString(e))
          return json
        }
      }
    }
    return null
  }

  /**
   * An empty key or any parse failure returns the URL unchanged.
   */
  private fun appendQueryParam(url: String, key: String, value: String?): String {
    try {
      if (TextUtils.isEmpty(key)) {
        return url
      }
      val uri = Uri.parse(url)
      val builder = uri.buildUpon()
      return builder.appendQueryParameter(key, value).build().toString()
    } catch (t: Throwable) {
      Logger.i(Log.getStackTraceString(t))
      return url
    }
  }

  fun execute(runnable: Runnable) {
    // If no executor is returned, the task is dropped without an error.
    TTExecutors.getNormalExecutor()?.execute(runnable)
  }

  fun reportError(error: Throwable) {
    if (!Logger.debug()) {
      ExceptionMonitor.ensureNotReachHere(error)
    }
  }

}
