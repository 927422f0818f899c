/* Stand-in for the outside SDK class com.bytedance.common.wschannel.ChannelInfo (parameters of a long-connection channel, made by its Builder); only the members this project calls. No connection is made here, so the parameters are not kept. */
package com.bytedance.common.wschannel;

import java.util.List;

public class ChannelInfo {
    private ChannelInfo() {
    }

    public static class Builder {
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
            return this;
        }

        public Builder header(String name, String value) {
            return this;
        }

        public ChannelInfo builder() {
            return new ChannelInfo();
        }
    }
}
