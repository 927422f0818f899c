/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.connectionclass.ConnectionClassManager (rates bandwidth from measured samples); only the members this project calls, plus the feed its sampler uses. */
package com.bytedance.frameworks.baselib.network.connectionclass;

public class ConnectionClassManager {
    private static final ConnectionClassManager INSTANCE = new ConnectionClassManager();

    private double averageKbps = -1;

    protected ConnectionClassManager() {
    }

    public static ConnectionClassManager getInstance() {
        return INSTANCE;
    }

    /** Adds one sample: bytes received over a time span, folded into a moving average. */
    public synchronized void addBandwidth(long bytes, long timeMs) {
        if (bytes <= 0 || timeMs <= 0) {
            return;
        }
        double kbps = bytes * 8.0 / timeMs;
        averageKbps = averageKbps < 0 ? kbps : averageKbps * 0.8 + kbps * 0.2;
    }

    /** "UNKNOWN" before any sample, else POOR, MODERATE, GOOD or EXCELLENT by average kbit/s. */
    public synchronized String getCurrentBandwidthQuality() {
        if (averageKbps < 0) {
            return "UNKNOWN";
        }
        if (averageKbps < 150) {
            return "POOR";
        }
        if (averageKbps < 550) {
            return "MODERATE";
        }
        if (averageKbps < 2000) {
            return "GOOD";
        }
        return "EXCELLENT";
    }
}
