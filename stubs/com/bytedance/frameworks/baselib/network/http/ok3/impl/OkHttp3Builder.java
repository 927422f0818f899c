/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.http.ok3.impl.OkHttp3Builder (holds the shared okhttp3 client); only the members this project calls, plus the getter the call uses. */
package com.bytedance.frameworks.baselib.network.http.ok3.impl;

import java.util.Collections;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public final class OkHttp3Builder {
    private static volatile int framedTransportFlags;
    private static volatile OkHttpClient client;

    private OkHttp3Builder() {
    }

    /** Any nonzero flags limit the client to HTTP/1.1. */
    public static synchronized void disableFramedTransport(int flags) {
        if (flags != framedTransportFlags) {
            framedTransportFlags = flags;
            client = null;
        }
    }

    public static OkHttpClient getOkHttpClient() {
        OkHttpClient c = client;
        if (c == null) {
            synchronized (OkHttp3Builder.class) {
                c = client;
                if (c == null) {
                    OkHttpClient.Builder b = new OkHttpClient.Builder();
                    if (framedTransportFlags != 0) {
                        b.protocols(Collections.singletonList(Protocol.HTTP_1_1));
                    }
                    c = b.build();
                    client = c;
                }
            }
        }
        return c;
    }
}
