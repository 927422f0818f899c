package com.alvabex.android.common.businesslib.common.app;

import android.net.Uri;
import android.os.SystemClock;

import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.client.Request;
import com.bytedance.retrofit2.intercept.Interceptor;
import com.alvabex.android.common.businesslib.common.monitor.MonitorLogger;
import com.alvabex.android.common.businesslib.common.monitor.StartupMonitor;
import com.facebook.net.RetryInterceptManager;

import java.io.IOException;

/**
 * Retrofit interceptor added when the launch starts the network: by CommonLaunchService, or by
 * TvApplicationDelegate before the home-feed preload when that start moves into
 * Application.onCreate. Until the launch has warmed up, the time of each request is logged to the
 * monitor under its path; later requests pass through untouched.
 */
public class LaunchInterceptor implements Interceptor {

    @Override
    public SsResponse<?> intercept(Chain chain) throws RetryInterceptManager.RetryWrapException, IOException {
        Request request = chain.request();
        if (StartupMonitor.isLaunchStarted()) {
            return chain.proceed(request);
        }
        long start = SystemClock.elapsedRealtime();
        SsResponse<?> response = chain.proceed(request);
        MonitorLogger.logDuration("launch_request_duration", Uri.parse(request.getUrl()).getPath(),
                SystemClock.elapsedRealtime() - start);
        return response;
    }
}
