/* Stand-in for the outside SDK class com.bytedance.mobsec.metasec.ml.MSConfig (config of the security SDK, made by its Builder); only the members this project calls. */
package com.bytedance.mobsec.metasec.ml;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MSConfig {
    final String aid;
    final String licenseKey;
    final String deviceId;
    final String installId;
    final String sessionId;
    final int clientType;
    final Map<String, String> advanceInfo;

    private MSConfig(Builder builder) {
        aid = builder.aid;
        licenseKey = builder.licenseKey;
        deviceId = builder.deviceId;
        installId = builder.installId;
        sessionId = builder.sessionId;
        clientType = builder.clientType;
        advanceInfo = Collections.unmodifiableMap(new HashMap<>(builder.advanceInfo));
    }

    public static class Builder {
        private final String aid;
        private final String licenseKey;
        private String deviceId;
        private String installId;
        private String sessionId;
        private int clientType;
        private final Map<String, String> advanceInfo = new HashMap<>();

        public Builder(String aid, String licenseKey) {
            this.aid = aid;
            this.licenseKey = licenseKey;
        }

        public Builder setDeviceID(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setInstallID(String installId) {
            this.installId = installId;
            return this;
        }

        public Builder setSecssionID(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder setClientType(int clientType) {
            this.clientType = clientType;
            return this;
        }

        public Builder addAdvanceInfo(String key, String value) {
            advanceInfo.put(key, value);
            return this;
        }

        public MSConfig build() {
            return new MSConfig(this);
        }
    }
}
