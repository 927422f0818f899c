package com.alvabex.android.tv.connection;

import com.bytedance.common.utility.Logger;
import com.alvabex.android.tv.connection.abs.ILongConnectionService;

/**
 * The long connection over CastWsChannelSDKManager's websocket channel; registered with
 * ServiceManager at launch, asked by LongConnectionListener when settings arrive.
 */
public class LongConnectionService implements ILongConnectionService {

    private boolean started;

    @Override
    public boolean isSupportLongConnection() {
        return true;
    }

    /**
     * The first call registers the channel, which connects; later calls reconnect it when it is
     * not connected.
     */
    @Override
    public synchronized void makeSureConnected() {
        try {
            if (!started) {
                CastWsChannelSDKManager.INSTANCE.init();
                started = true;
            } else if (!CastWsChannelSDKManager.INSTANCE.isConnected()) {
                CastWsChannelSDKManager.INSTANCE.reconnect();
            }
        } catch (Throwable e) {
            Logger.e("LongConnectionService", "init failed", e);
        }
    }
}
