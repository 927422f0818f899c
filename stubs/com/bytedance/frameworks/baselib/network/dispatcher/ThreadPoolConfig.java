/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.dispatcher.ThreadPoolConfig (sizes for the request thread pools); only the members this project calls. This stand-in has only the API pool, so only its sizes are kept. */
package com.bytedance.frameworks.baselib.network.dispatcher;

public final class ThreadPoolConfig {
    int apiCoreSize;
    int apiMaxSize;
    long apiAliveTime;

    private ThreadPoolConfig() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final ThreadPoolConfig config = new ThreadPoolConfig();

        public Builder setApiThreadSize(int core, int max) {
            config.apiCoreSize = core;
            config.apiMaxSize = max;
            return this;
        }

        public Builder setDownloadThreadSize(int core, int max) {
            return this;
        }

        /** Seconds an idle API thread is kept. */
        public Builder setApiAliveTime(long seconds) {
            config.apiAliveTime = seconds;
            return this;
        }

        public Builder setImmediateAliveTime(long seconds) {
            return this;
        }

        public Builder setDownloadAliveTime(long seconds) {
            return this;
        }

        public Builder setDynamicAdjust(boolean dynamicAdjust) {
            return this;
        }

        public ThreadPoolConfig build() {
            return config;
        }
    }
}
