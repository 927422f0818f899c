/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException (an HTTP status that is not acceptable); only the members this project calls. */
package com.bytedance.frameworks.baselib.network.http.exception;

import java.io.IOException;

public class HttpResponseException extends IOException {
    private final int statusCode;

    public HttpResponseException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
