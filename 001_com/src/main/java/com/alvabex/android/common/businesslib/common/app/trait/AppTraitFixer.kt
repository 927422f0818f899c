/*
 * Decides whether the device's hardware identifiers look unusable and, if so, gives device
 * registration a persistent random trait in their place. fixAppTrait drives the flow:
 * shouldFixAppTrait checks the c.f value, the serial and the secure android_id against blocklists,
 * and getOrCreateAppTrait loads or creates a UUID in shared preferences and caches it in appTrait.
 * The result is installed as the registration trait callback and logged. The blocklists start from
 * built-in values and are extended from AppSettings when the companion is initialised. A
 * SettingsStore flag limits the one-off fix event to the first run that applies the trait.
 */
package com.alvabex.android.common.businesslib.common.app.trait

import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import com.alvabex.android.common.businesslib.common.app.BaseApplication
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings
import com.alvabex.android.common.businesslib.common.misc.SettingsStore
import com.alvabex.android.common.businesslib.legacy.webview.JsonUtils2
import com.alvabex.android.tv.hook.GrRiskGuard
import com.pluto.Pluto
import com.ss.android.common.applog.AppLog
import com.ss.android.common.lib.AppLogNewUtils
import com.ss.android.deviceregister.DeviceRegisterManager
import com.ss.android.deviceregister.base.b
import com.ss.android.deviceregister.utils.a_2
import com.ss.android.deviceregister.utils.c
import java.util.UUID

class AppTraitFixer {

    companion object {
        private const val APP_TRAIT_SHARE_PREFERENCE_KEY: String = "xsg_own_app_trait"

        /**
         * Built-in identifiers treated as unusable; the init block adds configured entries before
         * any check reads the set.
         */
        private val invalidDeviceIds: HashSet<String> = hashSetOf("1234567890", "unknown", "01234567890ABCDEF", "")
        private val invalidMacAddresses = hashSetOf("02:00:00:00:00:00", "00:00:00:00:00:00", "")
        /**
         * Process-wide cache filled by getOrCreateAppTrait; empty means nothing has been loaded
         * yet.
         */
        private var appTrait: String = ""


        /**
         * Runs once on first access to the companion, merging the server-configured blocklists
         * into the built-in sets.
         */
        init {
            val deviceIdSet = AppSettings.getInstance().blackTraitSet.get()
            invalidDeviceIds.addAll(deviceIdSet)

            val deviceIds = AppSettings.getInstance().errorMacBlackSet.get()
            invalidMacAddresses.addAll(deviceIds)
        }

        /**
         * Returns the live mutable set, so changes made by callers affect later checks.
         */
        fun getInvalidDeviceIds(): HashSet<String> {
            return invalidDeviceIds
        }

        fun getInvalidMacAddresses(): HashSet<String> {
            return invalidMacAddresses
        }

        fun fixAppTrait() {
            if (shouldFixAppTrait()) {
                val xsgTrait: String = getOrCreateAppTrait()
                if (TextUtils.isEmpty(xsgTrait)) {
                    return
                }
                // The callback prefixes the stored UUID with a fixed marker, and the same prefixed
                // string is sent in both events so they match what registration receives.
                DeviceRegisterManager.setAppTraitCallback(object : com.bytedance.bdinstall.a.a_2 {
                    override fun a(context: Context?): String {
                        return "xsg1840$xsgTrait"
                    }
                })
                AppLogNewUtils.onEventV3(
                    "app_trait", JsonUtils2.buildJsonObject(
                        "did", AppLog.getServerDeviceId(),
                        "didfix_position", "host",
                        "trait", "xsg1840$xsgTrait"
                    )
                )
                // The flag is written only after the event is sent, so app_trait_fix_xsgdid is
                // logged once while the flag persists, whereas app_trait is logged on every
                // applied fix.
                if (!isAlreadyFixed()) {
                    AppLogNewUtils.onEventV3(
                        "app_trait_fix_xsgdid",
                        JsonUtils2.buildJsonObject(
                            "cur_did", AppLog.getServerDeviceId(),
                            "trait", "xsg1840$xsgTrait"
                        )
                    )
                    SettingsStore.getInstance().putBoolean("is_already_fix_xsg_did", true)
                }
            }
        }

        /**
         * forceRefreshDid forces a fix; otherwise a fix is needed only when the c.f value fails
         * isAppTraitValid and the serial or android_id is also blocklisted. Example: c.f returns
         * 02:00:00:00:00:00 and android_id reads unknown, so the result is true; with a usable c.f
         * value the IDs are never read.
         */
        private fun shouldFixAppTrait(): Boolean {
            val currentMac: String = c.f(BaseApplication.getInst()) ?: ""
            var androidId = ""
            if (AppSettings.getInstance().forceRefreshDid.enable()) {
                return true
            }
            if (!isAppTraitValid(currentMac)) {
                try {
                    // A NullPointerException while reading leaves androidId empty, and the check
                    // goes on with the serial.
                    androidId = getSecureSettingString(BaseApplication.getInst().contentResolver, "android_id") ?: ""
                } catch (ignored: NullPointerException) {
                    // ignore
                }
                return getInvalidDeviceIds().contains(Build.SERIAL) || getInvalidDeviceIds().contains(androidId)
            }
            return false
        }

        /**
         * Null or empty fails; any other value passes unless it is in the invalid MAC set.
         * shouldFixAppTrait passes the c.f result here.
         */
        fun isAppTraitValid(appTrait: String?): Boolean {
            return if (TextUtils.isEmpty(appTrait)) {
                false
            } else {
                !getInvalidMacAddresses().contains(appTrait)
            }
        }

        private fun isAlreadyFixed(): Boolean {
            return SettingsStore.getInstance().getBoolean("is_already_fix_xsg_did", false)
        }


        /**
         * Tries the in-memory cache first, then the stored preference, then a new UUID that is
         * saved with apply() before use. A stored value rejected by a_2.a is replaced, and on any
         * exception an empty string comes back, which makes fixAppTrait stop without installing a
         * callback.
         */
        private fun getOrCreateAppTrait(): String {
            if (!TextUtils.isEmpty(appTrait)) {
                return appTrait
            }
            try {
                val sharedPreferences: SharedPreferences = Pluto.getSharedPreferences(
                    BaseApplication.getInst(), b.c(),
                    Context.MODE_PRIVATE
                )
                var randomAppTrait = sharedPreferences.getString(APP_TRAIT_SHARE_PREFERENCE_KEY, null)
                if (!a_2.a(randomAppTrait)) {
                    randomAppTrait = UUID.randomUUID().toString()
                    val editor = sharedPreferences.edit()
                    editor.putString(APP_TRAIT_SHARE_PREFERENCE_KEY, randomAppTrait)
                    editor.apply()
                }
                if (TextUtils.isEmpty(randomAppTrait)) {
                    return ""
                }
                appTrait = randomAppTrait ?: ""
                return appTrait
            } catch (e: Exception) {
                "getRandomAppTrait error:" + e.message
            }
            return ""
        }

        // Reads a secure setting only when the privacy guard allows it.
        private fun getSecureSettingString(resolver: ContentResolver?, name: String): String? {
            // A blocked read reports the risk and yields an empty string, so callers cannot tell
            // it apart from an empty setting.
            if (!GrRiskGuard.isRiskFree()) {
                GrRiskGuard.reportRisk()
                return ""
            }
            return Settings.Secure.getString(resolver, name)
        }
    }
}
