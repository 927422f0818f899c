/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.connectionclass.CdnDeviceBandwidthSampler (measures bytes received while CDN downloads run); only the members this project calls. Sampling runs only under the SDK's CDN sampler hook, which this stand-in never has (NetworkParams), so nothing is measured. */
package com.bytedance.frameworks.baselib.network.connectionclass;

public class CdnDeviceBandwidthSampler {
    private static final CdnDeviceBandwidthSampler INSTANCE = new CdnDeviceBandwidthSampler();

    private CdnDeviceBandwidthSampler() {
    }

    public static CdnDeviceBandwidthSampler getInstance() {
        return INSTANCE;
    }

    public void startSampling() {
    }

    public void stopSampling() {
    }
}
