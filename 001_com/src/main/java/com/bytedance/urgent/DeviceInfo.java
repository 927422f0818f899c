package com.bytedance.urgent;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * What the host application supplies to the urgent package. The host registers one through
 * UrgentManager2.setProvider from Application.onCreate, in the main and the ":urgent" processes.
 */
public interface DeviceInfo {

    Context getContext();

    /**
     * The activity the app is restarted into.
     */
    Class<?> getActivityClass();

    /**
     * Common request parameters, including version_code, version_name and update_version_code.
     * Each call returns a new map that the caller may add to.
     */
    Map<String, Object> getBaseParams();

    /**
     * Host that download urls are moved to (see UrlHelper.resolveUrl).
     */
    String getCdnHost();

    /**
     * Host of the settings, check_version, plugin and monitor APIs.
     */
    String getApiHost();

    /**
     * Drawable id of the logo shown on UrgentActivity.
     */
    int getLogoResId();

    /**
     * Called once the urgent fix of a quick relaunch is over; the host then runs the startup it
     * skipped.
     */
    void onUrgentFixDone();

    String getDid();

    String getChannel();

    /**
     * A hotfix patch was downloaded and its signature checked.
     */
    void onPatchReady(File patchFile);

    /**
     * Events recorded by Recovery, one object each.
     */
    void reportBatch(List<JSONObject> events);
}
