/* Stand-in for the outside SDK class com.bytedance.apm.config.ApmStartConfig (options for starting the performance monitor); only the members this project calls. */
package com.bytedance.apm.config;

import com.bytedance.apm.core.b;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ApmStartConfig {
    private final JSONObject params;
    private final List<String> defaultReportUrls;
    private final Object widget;
    private final b dynamicParams;
    private final boolean forceUpdateSlardarSetting;
    private final boolean useDefaultTTNetImpl;
    private final boolean blockDetectOnlySampled;
    private final long blockThresholdMs;

    private ApmStartConfig(Builder builder) {
        params = builder.params;
        defaultReportUrls = builder.defaultReportUrls;
        widget = builder.widget;
        dynamicParams = builder.dynamicParams;
        forceUpdateSlardarSetting = builder.forceUpdateSlardarSetting;
        useDefaultTTNetImpl = builder.useDefaultTTNetImpl;
        blockDetectOnlySampled = builder.blockDetectOnlySampled;
        blockThresholdMs = builder.blockThresholdMs;
    }

    public static Builder builder() {
        return new Builder();
    }

    public JSONObject getParams() {
        return params;
    }

    public static class Builder {
        private JSONObject params;
        private List<String> defaultReportUrls = new ArrayList<>();
        private Object widget;
        private b dynamicParams;
        private boolean forceUpdateSlardarSetting;
        private boolean useDefaultTTNetImpl;
        private boolean blockDetectOnlySampled;
        private long blockThresholdMs;

        public Builder params(JSONObject params) {
            this.params = params;
            return this;
        }

        public Builder forceUpdateSlardarSetting(boolean force) {
            this.forceUpdateSlardarSetting = force;
            return this;
        }

        public Builder useDefaultTTNetImpl(boolean use) {
            this.useDefaultTTNetImpl = use;
            return this;
        }

        public Builder defaultReportUrls(List<String> urls) {
            this.defaultReportUrls = urls != null ? new ArrayList<>(urls) : new ArrayList<String>();
            return this;
        }

        /** An extra component started with the monitor; kept as given. */
        public Builder widget(Object widget) {
            this.widget = widget;
            return this;
        }

        public Builder dynamicParams(b dynamicParams) {
            this.dynamicParams = dynamicParams;
            return this;
        }

        public Builder blockDetectOnlySampled(boolean onlySampled) {
            this.blockDetectOnlySampled = onlySampled;
            return this;
        }

        public Builder blockThresholdMs(long thresholdMs) {
            this.blockThresholdMs = thresholdMs;
            return this;
        }

        public ApmStartConfig build() {
            return new ApmStartConfig(this);
        }
    }
}
