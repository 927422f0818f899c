/*
 * Sink for VisionCore's info and error logs, tagged "VISION" by VisionCore.
 */
package com.bytedance.vision;

public interface VisionLogger {

    void log(String tag, String msg);

    void logError(String tag, String msg, Throwable error);
}
