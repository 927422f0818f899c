package com.bytedance.vision;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * What VisionCore offers a plugin when it is initialised.
 */
public interface IVisionHandle {

    Context getContext();

    /**
     * The plugin's own directory under the vision base dir, e.g. key "anr" gives anr_main.
     */
    File getBaseDir(String key);

    /**
     * The looper of the shared vision task thread.
     */
    Looper getTaskLooper();

    boolean isOnline();

    /**
     * The params given for the plugin class in VisionConfig.Builder.addPlugin.
     */
    Map<String, Object> getParams(String tag);

    void reportFile(String logType, File zipped);

    void reportData(StackTraceElement[] exception, String suspect, HashMap<String, String> pathKeys);

    void compressFile(File zipped, File... files);
}
