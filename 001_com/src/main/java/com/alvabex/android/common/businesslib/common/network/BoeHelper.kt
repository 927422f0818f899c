/*
 * Holds developer switches for test environments and a reset routine that wipes local app data and
 * restarts the process. Flags live in SettingsStore. Most getters return false or an empty string
 * unless DevConfig reports debug mode, while the PPE flag is read unconditionally. Setting the
 * environment or the BOE switch calls clearAllCaches, which deletes preference files, caches,
 * databases, webview data, external caches and SD-card folders and clears the registered device
 * ids. restartApp schedules the launch activity by alarm 500 ms ahead and then kills the process,
 * so values read once per process, such as the BOE switch, change on the next start.
 */
package com.alvabex.android.common.businesslib.common.network

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import com.bytedance.common.utility.Logger
import com.alvabex.android.common.businesslib.common.app.BaseApplication
import com.alvabex.android.common.businesslib.common.misc.DevConfig
import com.alvabex.android.common.businesslib.common.misc.SettingsStore
import com.alvabex.android.common.commonbase.ActivityTracker
import com.alvabex.android.tv.hook.GrRiskGuard
import com.alvabex.storage.file.EnvironmentUtils
import com.pluto.Pluto
import com.pluto.PlutoFile
import com.ss.android.deviceregister.DeviceRegisterManager
import java.io.File

object BoeHelper {
    /**
     * Request paths for isIgnoredPath. The init block fills it once, and matching is by exact
     * string equality, so "/applog/monitor/" matches but "/applog/monitor/batch" does not.
     */
    private val ignoredPaths: MutableList<String> = mutableListOf()

    private fun initIgnoredPaths() {
        ignoredPaths.add("/monitor/collect/")
        ignoredPaths.add("/service/2/log_settings/")
        ignoredPaths.add("/service/2/app_log/")
        ignoredPaths.add("/applog/monitor/")
        ignoredPaths.add("/bytedance/log/")
    }

    @JvmStatic
    fun getTtEnv(): String {
        // Outside debug mode the stored value is ignored and an empty string is returned.
        if (!DevConfig.isDebugEnabled()) return ""
        return SettingsStore.getInstance().getString("key_tt_env", "")
    }

    @JvmStatic
    fun setTtEnv(env: String) {
        // commit writes synchronously, so the new value is on disk before clearAllCaches starts
        // deleting preference files.
        SettingsStore.getInstance().getPreferences().edit().putString("key_tt_env", env).commit()
        clearAllCaches()
    }

    @JvmStatic
    fun setBoeCdn(open: Boolean) {
        SettingsStore.getInstance().putBoolean("key_boe_cdn", open)
    }

    @JvmStatic
    fun isBoeCdnEnabled(): Boolean = DevConfig.isDebugEnabled() && SettingsStore.getInstance().getBoolean("key_boe_cdn", false)

    /**
     * Debug switch that sends API requests to the partner test host (api.partner.example) instead
     * of the channel API host; stored by the debug panel under "key_wasu_host".
     */
    @JvmStatic
    fun isWasuHostEnabled(): Boolean = DevConfig.isDebugEnabled() && SettingsStore.getInstance().getBoolean("key_wasu_host", false)

    /**
     * The flag is read once per process through enabledLazy, so later calls to setBoeOpen do not
     * change the result until the process restarts.
     */
    @JvmStatic
    fun isBoeEnabled(): Boolean = enabledLazy.value

    @JvmStatic
    fun setBoeOpen(context: Context, open: Boolean) {
        // Outside debug mode nothing is stored and no data is cleared.
        if (!DevConfig.isDebugEnabled()) {
            return
        }

        val store = SettingsStore.getInstance()
        store.getPreferences().edit().putBoolean("key_boe_open", open).commit()
        clearAllCaches()
    }

    private fun deleteSharedPrefs() {
        // Blocks the calling thread for 200 ms before any file is removed.
        Thread.sleep(200)
        val sharedPrefsPath =
            "/data/data/" + BaseApplication.getInst().packageName + "/shared_prefs"

        val sharedPrefsDir = PlutoFile(sharedPrefsPath)
        if (sharedPrefsDir.isDirectory) {
            val subDirs = sharedPrefsDir.listFiles()
            subDirs?.let {
                for (file in it) {
                    if (file.isFile && file.exists()) {
                        // Files whose names contain plugin_meta or main_app_debug are kept, and
                        // every other file in shared_prefs is deleted. Subdirectories are skipped
                        // by the isFile check.
                        if (file.name.contains("plugin_meta") == false
                            && file.name.contains("main_app_debug") == false
                        ) {
                            Logger.d("XGBoeHelper", "deleteSharedPrefs:" + file.name)
                            file.delete()
                        }
                    }
                }
            }
        }

        //delete plutoPrefs
        val plutoDir = Pluto.getPlutoDir(BaseApplication.getInst())
        if (plutoDir != null && plutoDir.exists()) {
            val subDirs = plutoDir.listFiles()
            subDirs?.let {
                for (file in it) {
                    if (file.name.contains("plugin_meta") == false
                        && file.name.contains("main_app_debug") == false
                    ) {
                        Logger.d("XGBoeHelper", "deleteSharedPrefs:" + file.name)
                        file.delete()
                    }
                }
            }
            // Tries to remove the Pluto directory itself once its files have been handled.
            plutoDir.delete()
        }

        if (Logger.debug()) {
            Logger.d("XGBoeHelper", "deleteSharedPrefs")
        }
    }

    @JvmStatic
    fun clearAllCaches() {
        // shared preference
        deleteSharedPrefs()
        // 清除内部cache
        FileUtils2.deleteRecursively(BaseApplication.getInst().cacheDir)
        // Databases and webview storage are located by path under /data/data using the package
        // name.
        FileUtils2.deleteRecursively(File("/data/data/" + BaseApplication.getInst().packageName + "/databases/"))
        FileUtils2.deleteRecursively(File("/data/data/" + BaseApplication.getInst().packageName + "/app_webview/"))
        if (BaseApplication.getInst().externalCacheDir != null) {
            FileUtils2.deleteRecursively(BaseApplication.getInst().externalCacheDir)
        }
        clearDeviceAndSdCardData()
    }

    @JvmStatic
    fun restartApp(context: Context) {
        val packageContext = context
        // 重启APP
        val intent: Intent? =
            packageContext.packageManager.getLaunchIntentForPackage(packageContext.packageName)
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The launch intent is null when the package has no launch activity. Request code 1 and
        // flags 0 are passed as they are.
        val restartIntent = PendingIntent.getActivity(packageContext, 1, intent, 0)

        // Other activities are finished before the alarm is set and the process is killed.
        finishOtherActivities()
        val mgr = packageContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The alarm fires 500 ms from now by wall-clock time and relaunches the app after
            // killProcess has ended the current process.
            mgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, restartIntent)
        } else {
            setAlarmCompat(mgr, AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, restartIntent)
        }
        Process.killProcess(Process.myPid())
    }

    private fun finishOtherActivities() {
        val activities = ActivityTracker.getAllActivities()
        val mainClass: Class<*> = BaseApplication.getInst().launchClass
        var i = 0
        // size is one less than the list size, so the last tracked activity is never finished.
        // With three activities, only indexes 0 and 1 are checked. Instances of the launch class
        // are kept as well.
        val size = activities.size - 1
        while (i < size) {
            val activity = activities[i]
            if (mainClass?.isInstance(activity) == false) {
                activity.finish()
            }
            i++
        }
    }

    private fun clearDeviceAndSdCardData() {
        // Clears the stored device and install ids, passing the current time in milliseconds as a
        // decimal string.
        DeviceRegisterManager.clearDidAndIid(
            BaseApplication.getInst(),
            System.currentTimeMillis().toString()
        )
        val sdCardPath = EnvironmentUtils.getSDCardPath()
        // 清除sd卡缓存
        FileUtils2.deleteRecursively(File(sdCardPath + "/Android/data/" + BaseApplication.getInst().packageName + "/bytedance/"))
        FileUtils2.deleteRecursively(File(EnvironmentUtils.getSDCardPath() + "/Android/data/com.snssdk.api/bytedance/"))
        FileUtils2.deleteRecursively(File(EnvironmentUtils.getSDCardPath() + "/bytedance/"))
    }

    @JvmStatic
    fun isIgnoredPath(path: String): Boolean = ignoredPaths.contains(path)

    @JvmStatic
    fun setPpeOpen(open: Boolean) {
        SettingsStore.getInstance().getPreferences().edit().putBoolean("key_ppe_open", open)
            .commit()
    }

    @JvmStatic
    fun isPpeOpen(): Boolean = SettingsStore.getInstance().getBoolean("key_ppe_open", false)

    private fun setAlarmCompat(
        alarmManager: AlarmManager, type: Int, triggerAtMillis: Long, operation: PendingIntent?
    ) {
        // When the guard reports a risk, the risk is reported and no alarm is set, so the process
        // that restartApp kills is not relaunched.
        if (!GrRiskGuard.isRiskFree()) {
            GrRiskGuard.reportRisk()
            return
        }
        alarmManager.set(type, triggerAtMillis, operation)
    }

    /**
     * Kotlin runs object initializers in source order, so ignoredPaths exists before this block
     * fills it, and enabledLazy is created after it.
     */
    init {
        initIgnoredPaths()
    }

    private val enabledLazy = lazy {
        // Outside debug mode the switch is false regardless of the stored value.
        val storeEnv = if (DevConfig.isDebugEnabled()) SettingsStore.getInstance().getBoolean("key_boe_open", false) else false
        storeEnv
    }
}
