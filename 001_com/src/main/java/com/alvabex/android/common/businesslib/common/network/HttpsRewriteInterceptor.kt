package com.alvabex.android.common.businesslib.common.network

import com.bytedance.retrofit2.SsResponse
import com.bytedance.retrofit2.client.Request
import com.bytedance.retrofit2.intercept.Interceptor
import com.facebook.net.RetryInterceptManager
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings
import java.io.IOException

class HttpsRewriteInterceptor : Interceptor {
    @Throws(RetryInterceptManager.RetryWrapException::class, IOException::class)
    override fun intercept(chain: Interceptor.Chain?): SsResponse<*>? {
        // When the setting is off, the request is passed on untouched.
        if (AppSettings.getInstance().forceHttps.enable()) {
            val request: Request? = chain?.request()
            var uriStr = chain?.request()?.url
            // Only the "http:" scheme at the start of the URL is replaced; an https URL does not
            // start with "http:" and is left as it is.
            if (uriStr != null && uriStr.startsWith("http:")) {
                uriStr = "https:" + uriStr.substring("http:".length)
            }
            return chain?.proceed(request?.newBuilder()?.url(uriStr)?.build())
        }
        return chain?.proceed(chain.request())
    }
}
