/* Stand-in for the outside SDK class com.bytedance.common.utility.NetworkClient (abstract HTTP client with a process-wide default); only the members this project calls. */
package com.bytedance.common.utility;

import android.util.Pair;

import java.util.List;
import java.util.Map;

public abstract class NetworkClient {
    private static volatile NetworkClient sDefault;

    /** Per-request options handed to the client. */
    public static class ReqContext {
        public boolean addCommonParams;
    }

    public static void setDefault(NetworkClient client) {
        sDefault = client;
    }

    public abstract String get(String url, Map<String, String> headers, ReqContext context);

    public abstract String post(String url, List<Pair<String, String>> parameters, Map<String, String> headers,
                                ReqContext context) throws CommonHttpException;

    public abstract String post(String url, byte[] body, Map<String, String> headers, ReqContext context)
            throws CommonHttpException;

    public abstract byte[] postDataStream(String url, byte[] body, Map<String, String> headers, ReqContext context)
            throws CommonHttpException;
}
