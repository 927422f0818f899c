/*
 * Gates work behind the new-user privacy agreement. A user who is not a fresh install counts as
 * confirmed, and a fresh install counts once either preference file holds agreement_confirm. Work
 * requested before that is queued in a process-wide list. The list runs and empties only when
 * runPendingBlocks is called.
 */
package com.alvabex.android.common

import android.content.Context
import com.bytedance.common.utility.Logger
import com.alvabex.android.common.businesslib.common.app.BaseApplication
import com.alvabex.android.common.businesslib.common.monitor.StartupMonitor
import com.pluto.Pluto

object PrivacyDialogUtils {

    @JvmStatic
    fun isPrivacyConfirmed(): Boolean {
        //老用户
        if (!StartupMonitor.isFreshInstall()) return true
        //已经弹过框
        return Pluto.getSharedPreferences(
            BaseApplication.getInst(),
            "user_privacy_dialog",
            Context.MODE_PRIVATE
        ).getBoolean("agreement_confirm", false) || Pluto.getSharedPreferences(
            BaseApplication.getInst(),
            "default_settings",
            Context.MODE_PRIVATE
        ).getBoolean("agreement_confirm", false)
    }

    /**
     * Each call during a fresh install writes exp_enable=true. In any other case it returns false
     * without writing.
     */
    fun enableNewUserExperiment(): Boolean {
        val freshInstall = StartupMonitor.isFreshInstall()
        if (freshInstall) {
            Pluto.getSharedPreferences(
                BaseApplication.getInst(),
                "newuser_dialog_exp",
                Context.MODE_PRIVATE
            ).edit().putBoolean("exp_enable", true).apply()
        }
        return freshInstall
    }

    private val pendingBlocks: ArrayList<() -> Unit> = ArrayList()

    private fun addPendingBlock(block: () -> Unit) {
        // Because this is an equality check, passing the same lambda instance twice queues it only
        // once.
        if (!pendingBlocks.contains(block)) {
            pendingBlocks.add(block)
        }
    }

    fun runPendingBlocks() {
        // An Exception from one block is swallowed so the remaining blocks still run, and the list
        // is cleared after the loop.
        pendingBlocks.forEach {
            try {
                it()
            } catch (e: Exception) {

            }
        }
        pendingBlocks.clear()
    }

    @JvmStatic
    fun runWhenPrivacyConfirmed(block: () -> Unit) {
        if (isPrivacyConfirmed()) {
            Logger.i("jdoe", "PrivacyUserDialogUtils block.invoke()")
            block.invoke()
        } else {
            Logger.i("jdoe", "PrivacyUserDialogUtils addBlock")
            addPendingBlock(block)
        }
    }
}
