package com.alvabex.android.foundation.image.network;

import okhttp3.OkHttpClient;

/**
 * The OkHttp client for image downloads when ttnet is not used for them, built on first use and
 * shared.
 */
public class OkHttpClientHolder {

    public static OkHttpClient getClient() {
        return Holder.CLIENT;
    }

    private static class Holder {
        static final OkHttpClient CLIENT = new OkHttpClient();
    }
}
