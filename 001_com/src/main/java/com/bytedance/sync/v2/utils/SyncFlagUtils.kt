/*
 * Reads the first topic's flag from a sync protocol and tests a flag against the Sync and Poll
 * values, giving 0 or false on any failure.
 */
package com.bytedance.sync.v2.utils

import com.bytedance.sync.v2.protocal.BsyncProtocol
import com.bytedance.sync.v2.protocal.Flag

object SyncFlagUtils {

    /**
     * This never returns null despite its type: a null protocol, an empty topic list or any thrown
     * error all give 0.
     */
    fun getTopicFlag(protocol: BsyncProtocol?): Int? {
        if (protocol == null) {
            return 0
        }
        return try {
            protocol.topics[0].flag.value
        } catch (e: Throwable) {
            0
        }
    }


    fun isSyncFlag(flag: Int): Boolean {
        return try {
            Flag.Sync.value == flag
        } catch (e: Throwable) {
            false
        }
    }

    fun isPollFlag(flag: Int): Boolean {
        return try {
            Flag.Poll.value == flag
        } catch (e: Throwable) {
            false
        }
    }
}
