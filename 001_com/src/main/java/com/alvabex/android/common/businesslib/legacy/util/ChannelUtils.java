/*
 * Returns true only when ChannelConfig.channelName equals "wasu"; calling equals on the literal
 * keeps a null name from throwing.
 */
package com.alvabex.android.common.businesslib.legacy.util;

import com.alvabex.android.common.businesslib.channel.ChannelConfig;

public class ChannelUtils {
    public static boolean isWasuChannel() {
        return "wasu".equals(ChannelConfig.channelName);
    }
}
