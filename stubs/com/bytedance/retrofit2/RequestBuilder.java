/* Stand-in for the outside SDK class com.bytedance.retrofit2.RequestBuilder (the request about to be sent, shown to ExpandCallback.onAsyncPreRequest); the project only receives it. */
package com.bytedance.retrofit2;

import com.bytedance.retrofit2.client.Request;

public final class RequestBuilder {
    private final Request request;

    RequestBuilder(Request request) {
        this.request = request;
    }

    @Override
    public String toString() {
        return "RequestBuilder{" + request.getMethod() + " " + request.getUrl() + "}";
    }
}
