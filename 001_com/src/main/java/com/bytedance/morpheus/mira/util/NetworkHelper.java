package com.bytedance.morpheus.mira.util;

import android.content.Context;

import com.bytedance.common.utility.NetworkUtils;

/**
 * Network type as a number for monitor records: 0 none, 1 mobile, 2 Wi-Fi.
 */
public class NetworkHelper {

    public static int getNetworkType(Context context) {
        return NetworkUtils.getNetworkTypeFast(context).ordinal();
    }
}
