package com.bytedance.vision;

import android.util.Pair;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Where VisionCore sends what the plugins produce: zipped files by log type, and single reports
 * with a stack trace.
 */
public interface Reporter {

    /**
     * Each pair is a log type and a zip file; the reporter owns the files from here on.
     */
    void reportBatch(List<Pair<String, File>> zipped);

    void reportData(StackTraceElement[] exception, String suspect, HashMap<String, String> pathKeys);
}
