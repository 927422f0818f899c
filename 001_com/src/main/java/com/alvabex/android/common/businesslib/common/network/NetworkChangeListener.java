package com.alvabex.android.common.businesslib.common.network;

import com.bytedance.common.utility.NetworkUtils;

/**
 * Told by NetworkUtilsCompat2 when the connectivity broadcast gives a new network type. Held
 * weakly, so the listener must be kept alive by its owner.
 */
public interface NetworkChangeListener {
    void onReceive(NetworkUtils.NetworkType type);
}
