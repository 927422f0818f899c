/*
 * Lets a host hand over its context, launch activity class and app identity data, and receive a
 * downloaded patch file through onPatchReady.
 */
package com.bytedance.urgent;

import android.content.Context;

import java.io.File;
import java.util.Map;

interface HostDelegate {

    Context getContext();

    Class<?> getActivityClass();

    Map<String, Object> getExtraParams();

    String getAppKey();

    int getVersionCode();

    String getChannel();

    void onPatchReady(File patchFile);

}
