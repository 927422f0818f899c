/* Stand-in for the outside SDK class com.bytedance.apm.o.a_2 (the performance monitor's network interceptor); only the members this project calls. */
package com.bytedance.apm.o;

import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.intercept.Interceptor;

import java.io.IOException;

public class a_2 implements Interceptor {
    /** Passes the request on unchanged; nothing is measured here. */
    @Override
    public SsResponse<?> intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
