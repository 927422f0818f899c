package com.alvabex.android.common.businesslib.common.network;

import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.client.Request;
import com.bytedance.retrofit2.intercept.Interceptor;
import com.facebook.net.RetryInterceptManager;

import java.io.IOException;

/**
 * Sends every request to the url NetHostUtils.resolveUrl(url, 0) gives: SDK and mapped hosts go to
 * the channel API host with the scheme it picks, plus the channel's url tweaks.
 */
public class RequestInterceptor implements Interceptor {

    @Override
    public SsResponse<?> intercept(Chain chain) throws RetryInterceptManager.RetryWrapException, IOException {
        Request request = chain.request();
        String url = NetHostUtils.resolveUrl(request.getUrl(), 0);
        return chain.proceed(request.newBuilder().url(url).build());
    }
}
