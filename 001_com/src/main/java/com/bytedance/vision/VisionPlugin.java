package com.bytedance.vision;

/**
 * A vision plugin class, loaded by name from the class loader given in VisionConfig.
 */
public interface VisionPlugin {

    /**
     * Milliseconds to wait before onInit; 0 or less initialises at once.
     */
    long delay();

    void onInit(IVisionHandle handle);

    /**
     * An app event from VisionCore, e.g. 1 start, 3 stop, 101 app exit; top is empty for the
     * app-level events.
     */
    void onEvent(int event, String top);

    /**
     * A message sent to this plugin's key, or to every plugin.
     */
    void onReceive(String msg);

    String key();
}
