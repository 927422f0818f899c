/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.connectionclass.ConnectionClassManager (rates bandwidth from measured samples); only the members this project calls. This stand-in measures no samples (see CdnDeviceBandwidthSampler), so the rating stays unknown. */
package com.bytedance.frameworks.baselib.network.connectionclass;

public class ConnectionClassManager {
    private static final ConnectionClassManager INSTANCE = new ConnectionClassManager();

    protected ConnectionClassManager() {
    }

    public static ConnectionClassManager getInstance() {
        return INSTANCE;
    }

    /** "UNKNOWN": no sample was measured. */
    public String getCurrentBandwidthQuality() {
        return "UNKNOWN";
    }
}
