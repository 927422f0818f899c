/* Stand-in for the outside SDK interface com.bytedance.retrofit2.intercept.Interceptor (a step that sees each request before it is sent); only the members this project calls. */
package com.bytedance.retrofit2.intercept;

import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.client.Request;
import com.facebook.net.RetryInterceptManager;

import java.io.IOException;

public interface Interceptor {
    SsResponse<?> intercept(Chain chain) throws RetryInterceptManager.RetryWrapException, IOException;

    interface Chain {
        Request request();

        /** Hands the request to the next interceptor, or to the network after the last one. */
        SsResponse<?> proceed(Request request) throws IOException;
    }
}
