package com.bytedance.vision;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Debug builds only: broadcast com.bytedance.vision.ACTION_V with extras "tag" (a plugin key, or
 * none for every plugin) and "msg" sends the message to the plugins.
 */
final class VisionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        VisionCore.sendMessage(intent.getStringExtra("tag"), intent.getStringExtra("msg"));
    }
}
