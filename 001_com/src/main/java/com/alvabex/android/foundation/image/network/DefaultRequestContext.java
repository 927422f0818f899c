package com.alvabex.android.foundation.image.network;

import com.bytedance.ttnet.http.RequestContext;

/**
 * The context FrescoNetworkFetcher sends with each ttnet image request; the client fills in the
 * remote IP, which the fetcher reads back when the response headers lack it.
 */
public class DefaultRequestContext extends RequestContext {
}
