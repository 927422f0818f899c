/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.http.util.UrlUtils (splits a URL into base, path and query params); only the members this project calls. */
package com.bytedance.frameworks.baselib.network.http.util;

import android.util.Pair;

import java.util.Map;

import okhttp3.HttpUrl;

public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * Splits "scheme://host[:port]/path?query" into ("scheme://host[:port]", "/path") and puts the
     * decoded query params into the map, in order. Null if the URL cannot be parsed.
     */
    public static Pair<String, String> parseUrl(String url, Map<String, String> params) {
        HttpUrl u = url == null ? null : HttpUrl.parse(url.trim());
        if (u == null) {
            return null;
        }
        String host = u.host().contains(":") ? "[" + u.host() + "]" : u.host();
        StringBuilder base = new StringBuilder(u.scheme()).append("://").append(host);
        if (u.port() != HttpUrl.defaultPort(u.scheme())) {
            base.append(':').append(u.port());
        }
        if (params != null) {
            for (int i = 0; i < u.querySize(); i++) {
                String value = u.queryParameterValue(i);
                params.put(u.queryParameterName(i), value == null ? "" : value);
            }
        }
        return new Pair<>(base.toString(), u.encodedPath());
    }
}
