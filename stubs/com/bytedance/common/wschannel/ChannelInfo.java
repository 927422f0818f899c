/* Stand-in for the outside SDK class com.bytedance.common.wschannel.ChannelInfo (parameters of a long-connection channel, made by its Builder); only the members this project calls. The channel connects to the first URL with the headers; the other parameters are not kept. */
package com.bytedance.common.wschannel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChannelInfo {
    final String url;
    final Map<String, String> headers;

    private ChannelInfo(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public static class Builder {
        private String url;
        private final Map<String, String> headers = new LinkedHashMap<>();

        private Builder() {
        }

        public static Builder create(int channelId) {
            return new Builder();
        }

        public Builder setAppKey(String appKey) {
            return this;
        }

        public Builder setFPID(int fpid) {
            return this;
        }

        public Builder setAid(int aid) {
            return this;
        }

        public Builder setAppVersion(int appVersion) {
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            return this;
        }

        public Builder setInstallId(String installId) {
            return this;
        }

        public Builder urls(List<String> urls) {
            url = urls == null || urls.isEmpty() ? null : urls.get(0);
            return this;
        }

        public Builder header(String name, String value) {
            if (value != null) {
                headers.put(name, value);
            }
            return this;
        }

        public ChannelInfo builder() {
            return new ChannelInfo(url, headers);
        }
    }
}
