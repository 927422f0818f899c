/*
 * Defines a sticky integer experiment with default and control value 0 and treatment value 1. It
 * is enabled only before the fixed cutoff passed to DateUtils.getTimeMillis.
 */
package com.alvabex.android.common.businesslib.common.abtest.experiment

import com.bytedance.dataplatform.IntegerExperiment
import com.alvabex.android.common.businesslib.common.abtest.DateUtils

class Experiment20230630 : IntegerExperiment() {
    companion object {
        /**
         * Computed once when the companion initializes, so isEnable keeps the same answer for the
         * whole process.
         */
        private val enabled = System.currentTimeMillis() < DateUtils.getTimeMillis(2023, 6, 30)
    }

    override fun isEnable(): Boolean {
        return enabled
    }

    override fun getDefault(): Int {
        return 0
    }

    fun getControlValue(): Int {
        return 0;
    }

    fun getTreatmentValue(): Int {
        return 1;
    }

    override fun isSticky(): Boolean {
        return true
    }

}
