/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.dispatcher.ThreadPoolConfig (sizes for the request thread pools); only the members this project calls. */
package com.bytedance.frameworks.baselib.network.dispatcher;

public final class ThreadPoolConfig {
    int apiCoreSize;
    int apiMaxSize;
    int downloadCoreSize;
    int downloadMaxSize;
    long apiAliveTime;
    long immediateAliveTime;
    long downloadAliveTime;
    boolean dynamicAdjust;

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
            config.downloadCoreSize = core;
            config.downloadMaxSize = max;
            return this;
        }

        /** Seconds an idle API thread is kept. */
        public Builder setApiAliveTime(long seconds) {
            config.apiAliveTime = seconds;
            return this;
        }

        public Builder setImmediateAliveTime(long seconds) {
            config.immediateAliveTime = seconds;
            return this;
        }

        public Builder setDownloadAliveTime(long seconds) {
            config.downloadAliveTime = seconds;
            return this;
        }

        public Builder setDynamicAdjust(boolean dynamicAdjust) {
            config.dynamicAdjust = dynamicAdjust;
            return this;
        }

        public ThreadPoolConfig build() {
            ThreadPoolConfig c = new ThreadPoolConfig();
            c.apiCoreSize = config.apiCoreSize;
            c.apiMaxSize = config.apiMaxSize;
            c.downloadCoreSize = config.downloadCoreSize;
            c.downloadMaxSize = config.downloadMaxSize;
            c.apiAliveTime = config.apiAliveTime;
            c.immediateAliveTime = config.immediateAliveTime;
            c.downloadAliveTime = config.downloadAliveTime;
            c.dynamicAdjust = config.dynamicAdjust;
            return c;
        }
    }
}
