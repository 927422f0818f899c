package com.alvabex.android.common.businesslib.common.preload;

/**
 * The cold-start home-feed prefetch, as HomeDataPreloader.getInstance() hands it out.
 */
public interface HomePreloadService {

    /** Starts the prefetch when the launch is a home launch by an activity. */
    void preloadHomeData();

    /** Takes the prefetch interceptor out of the network chain and drops its cached response. */
    void removeInterceptor();
}
