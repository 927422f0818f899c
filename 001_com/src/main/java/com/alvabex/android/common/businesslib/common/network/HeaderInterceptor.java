package com.alvabex.android.common.businesslib.common.network;

import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.client.Request;
import com.bytedance.retrofit2.intercept.Interceptor;
import com.facebook.net.RetryInterceptManager;

import java.io.IOException;

/**
 * While the BOE or PPE test environment is on, adds X-TT-ENV with the stored lane and X-Use-Ppe or
 * X-Use-Boe (PPE wins when both are on), as the long connection does. Other requests pass as they
 * are.
 */
public class HeaderInterceptor implements Interceptor {

    @Override
    public SsResponse<?> intercept(Chain chain) throws RetryInterceptManager.RetryWrapException, IOException {
        Request request = chain.request();
        boolean ppe = BoeHelper.isPpeOpen();
        if (BoeHelper.isBoeEnabled() || ppe) {
            Request.Builder builder = request.newBuilder().addHeader("X-TT-ENV", BoeHelper.getTtEnv());
            if (ppe) {
                builder.addHeader("X-Use-Ppe", "1");
            } else {
                builder.addHeader("X-Use-Boe", "1");
            }
            request = builder.build();
        }
        return chain.proceed(request);
    }
}
