/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.connectionclass.CdnDeviceBandwidthSampler (measures bytes received while CDN downloads run); only the members this project calls. */
package com.bytedance.frameworks.baselib.network.connectionclass;

import android.net.TrafficStats;
import android.os.SystemClock;

public class CdnDeviceBandwidthSampler {
    private static final CdnDeviceBandwidthSampler INSTANCE = new CdnDeviceBandwidthSampler();

    private int sessions;
    private long startBytes;
    private long startTime;

    private CdnDeviceBandwidthSampler() {
    }

    public static CdnDeviceBandwidthSampler getInstance() {
        return INSTANCE;
    }

    /** Sampling runs while at least one started session has not stopped. */
    public synchronized void startSampling() {
        if (sessions++ == 0) {
            startBytes = TrafficStats.getTotalRxBytes();
            startTime = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void stopSampling() {
        if (sessions == 0) {
            return;
        }
        if (--sessions == 0) {
            long bytes = TrafficStats.getTotalRxBytes();
            if (startBytes >= 0 && bytes >= startBytes) {
                CdnConnectionClassManager.getInstance().addBandwidth(bytes - startBytes,
                        SystemClock.elapsedRealtime() - startTime);
            }
        }
    }
}
