/* Stand-in for the outside SDK interface com.bytedance.frameworks.baselib.network.http.RequestHandler (lets a reader abort the request it reads); only the members this project implements. */
package com.bytedance.frameworks.baselib.network.http;

import java.net.URI;

public interface RequestHandler {
    URI getURI();

    void abort();
}
