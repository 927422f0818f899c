package com.alvabex.android.common.businesslib.channel;

import org.json.JSONObject;

/**
 * Keeps the channel_info.txt JSON as ChannelConfig read it from the APK, so channel keys that
 * ChannelConfig has no field for stay at hand. Developer overrides are not applied to it.
 */
public final class ChannelExtras {
    private static JSONObject channelInfo = new JSONObject();

    private ChannelExtras() {
    }

    static void parse(JSONObject json) {
        channelInfo = json;
    }
}
