/* Stand-in for the outside SDK class com.ss.android.agilelogger.ALogConfig (settings for the file logger); only the members this project calls. */
package com.ss.android.agilelogger;

import android.content.Context;

public final class ALogConfig {
    final Context context;
    final int maxDirSize;
    final int perSize;
    final String logDirPath;
    final String bufferDirPath;
    final boolean offloadMainThreadWrite;

    private ALogConfig(Builder b) {
        context = b.context;
        maxDirSize = b.maxDirSize;
        perSize = b.perSize;
        logDirPath = b.logDirPath;
        bufferDirPath = b.bufferDirPath;
        offloadMainThreadWrite = b.offloadMainThreadWrite;
    }

    public static final class Builder {
        private final Context context;
        private int maxDirSize;
        private int perSize;
        private String logDirPath;
        private String bufferDirPath;
        private boolean offloadMainThreadWrite;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMaxDirSize(int bytes) {
            maxDirSize = bytes;
            return this;
        }

        public Builder setPerSize(int bytes) {
            perSize = bytes;
            return this;
        }

        public Builder setLogDirPath(String path) {
            logDirPath = path;
            return this;
        }

        public Builder setBufferDirPath(String path) {
            bufferDirPath = path;
            return this;
        }

        public Builder setOffloadMainThreadWrite(boolean offload) {
            offloadMainThreadWrite = offload;
            return this;
        }

        public ALogConfig build() {
            return new ALogConfig(this);
        }
    }
}
