package com.bytedance.frameworks.baselib.logqueue;

/**
 * Takes the queued logs of one type, registered with LogQueue.registerHandler.
 */
public interface LogHandler {

    /**
     * Called on the writer thread for each queued log of this handler's type.
     */
    void handle(String type, byte[] data);

    /**
     * Sends what the handler holds; called through QueueConfig.flush when the checker allows it.
     */
    void flush();
}
