/* Stand-in for the outside SDK class com.bytedance.mira.MiraManager (holds the framework settings); only the members this project calls. */
package com.bytedance.mira;

public class MiraManager {
    private static final MiraManager sInstance = new MiraManager();

    private final MiraParam param = new MiraParam();

    public static MiraManager getInstance() {
        return sInstance;
    }

    public MiraParam getParam() {
        return param;
    }
}
