package com.bytedance.frameworks.baselib.logqueue;

/**
 * One queued log: its type, which picks the handler, and its bytes.
 */
final class LogEntry {
    final String type;
    final byte[] data;

    LogEntry(final String type, final byte[] data) {
        this.type = type;
        this.data = data;
    }
}
