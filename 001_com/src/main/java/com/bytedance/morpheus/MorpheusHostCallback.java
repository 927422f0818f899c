package com.bytedance.morpheus;

import android.app.Application;

/**
 * What the host gives Morpheus: its application, the cid sent with config requests and a way to
 * post request bodies.
 */
public interface MorpheusHostCallback {

    Application getAppContext();

    Application getContext();

    /**
     * Sent as the "cid" query parameter of config requests; an empty value leaves it out.
     */
    String getCid();

    /**
     * Posts data to url and returns the response body, or null when the request failed.
     */
    String post(int maxLength, String url, byte[] data, String contentType);
}
