/* Stand-in for the outside SDK class com.bytedance.retrofit2.SsResponse (a converted body or error body plus the raw response); only the members this project calls. */
package com.bytedance.retrofit2;

import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.client.Response;
import com.bytedance.retrofit2.mime.TypedInput;

import java.util.List;

public final class SsResponse<T> {
    private final Response raw;
    private final T body;
    private final TypedInput errorBody;
    private volatile Object retrofitMetrics;

    private SsResponse(Response raw, T body, TypedInput errorBody) {
        this.raw = raw;
        this.body = body;
        this.errorBody = errorBody;
    }

    public static <T> SsResponse<T> success(T body, Response raw) {
        if (raw == null) {
            throw new NullPointerException("raw");
        }
        return new SsResponse<>(raw, body, null);
    }

    public static <T> SsResponse<T> error(TypedInput body, Response raw) {
        if (raw == null) {
            throw new NullPointerException("raw");
        }
        return new SsResponse<>(raw, null, body);
    }

    public Response raw() {
        return raw;
    }

    public int code() {
        return raw.getStatus();
    }

    public List<Header> headers() {
        return raw.getHeaders();
    }

    /** True for a 2xx status. */
    public boolean isSuccessful() {
        int code = raw.getStatus();
        return code >= 200 && code < 300;
    }

    public T body() {
        return body;
    }

    public TypedInput errorBody() {
        return errorBody;
    }

    public Object getRetrofitMetrics() {
        return retrofitMetrics;
    }

    public void setRetrofitMetrics(Object retrofitMetrics) {
        this.retrofitMetrics = retrofitMetrics;
    }

    @Override
    public String toString() {
        return "SsResponse{" + raw.getStatus() + " " + raw.getUrl() + "}";
    }
}
