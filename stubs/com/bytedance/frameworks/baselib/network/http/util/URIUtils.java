/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.http.util.URIUtils (lenient URI parsing); only the members this project calls. */
package com.bytedance.frameworks.baselib.network.http.util;

import java.net.URI;
import java.net.URL;

public final class URIUtils {
    private URIUtils() {
    }

    /**
     * Parses the string as a URI; if it holds characters a URI may not, they are quoted. Null
     * when it cannot be parsed at all.
     */
    public static URI safeCreateUri(String url) {
        if (url == null) {
            return null;
        }
        try {
            return new URI(url);
        } catch (Exception first) {
            try {
                URL u = new URL(url);
                return new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef());
            } catch (Exception second) {
                return null;
            }
        }
    }
}
