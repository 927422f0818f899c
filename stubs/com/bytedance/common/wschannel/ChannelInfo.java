/* Stand-in for the outside SDK class com.bytedance.common.wschannel.ChannelInfo (parameters of a long-connection channel, made by its Builder); only the members this project calls. */
package com.bytedance.common.wschannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChannelInfo {
    public final int channelId;
    public final String appKey;
    public final int fpid;
    public final int aid;
    public final int appVersion;
    public final String deviceId;
    public final String installId;
    public final List<String> urls;
    public final Map<String, String> headers;

    private ChannelInfo(Builder b) {
        channelId = b.channelId;
        appKey = b.appKey;
        fpid = b.fpid;
        aid = b.aid;
        appVersion = b.appVersion;
        deviceId = b.deviceId;
        installId = b.installId;
        urls = Collections.unmodifiableList(new ArrayList<>(b.urls));
        headers = Collections.unmodifiableMap(new LinkedHashMap<>(b.headers));
    }

    public static class Builder {
        private final int channelId;
        private String appKey;
        private int fpid;
        private int aid;
        private int appVersion;
        private String deviceId;
        private String installId;
        private final List<String> urls = new ArrayList<>();
        private final Map<String, String> headers = new LinkedHashMap<>();

        private Builder(int channelId) {
            this.channelId = channelId;
        }

        public static Builder create(int channelId) {
            return new Builder(channelId);
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setFPID(int fpid) {
            this.fpid = fpid;
            return this;
        }

        public Builder setAid(int aid) {
            this.aid = aid;
            return this;
        }

        public Builder setAppVersion(int appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setInstallId(String installId) {
            this.installId = installId;
            return this;
        }

        public Builder urls(List<String> urls) {
            this.urls.clear();
            if (urls != null) {
                this.urls.addAll(urls);
            }
            return this;
        }

        public Builder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public ChannelInfo builder() {
            return new ChannelInfo(this);
        }
    }
}
