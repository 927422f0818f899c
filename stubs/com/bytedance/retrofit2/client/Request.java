/* Stand-in for the outside SDK class com.bytedance.retrofit2.client.Request (an HTTP request as the interceptors see it); only the members this project calls, plus the getters the call needs. */
package com.bytedance.retrofit2.client;

import com.bytedance.retrofit2.mime.TypedOutput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Request {
    private final String method;
    private final String url;
    private final List<Header> headers;
    private final TypedOutput body;
    private final int maxLength;
    private final boolean addCommonParams;
    private final boolean streaming;
    private final Object extraInfo;

    public Request(String method, String url, List<Header> headers, TypedOutput body, int maxLength,
                   boolean addCommonParams, boolean streaming, Object extraInfo) {
        this.method = method;
        this.url = url;
        this.headers = headers == null ? Collections.<Header>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(headers));
        this.body = body;
        this.maxLength = maxLength;
        this.addCommonParams = addCommonParams;
        this.streaming = streaming;
        this.extraInfo = extraInfo;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    /** First header with this name, compared case-insensitively, or null. */
    public Header getFirstHeader(String name) {
        for (Header h : headers) {
            if (h != null && h.getName() != null && h.getName().equalsIgnoreCase(name)) {
                return h;
            }
        }
        return null;
    }

    public TypedOutput getBody() {
        return body;
    }

    /** Largest response body to buffer, or 0 or less for no limit. */
    public int getMaxLength() {
        return maxLength;
    }

    public boolean isAddCommonParams() {
        return addCommonParams;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public Object getExtraInfo() {
        return extraInfo;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private final Request from;
        private String url;
        private final List<Header> headers;

        Builder(Request from) {
            this.from = from;
            this.url = from.url;
            this.headers = new ArrayList<>(from.headers);
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /** Adds a header after the ones the request already has. */
        public Builder addHeader(String name, String value) {
            headers.add(new Header(name, value));
            return this;
        }

        public Request build() {
            return new Request(from.method, url, headers, from.body, from.maxLength,
                    from.addCommonParams, from.streaming, from.extraInfo);
        }
    }
}
