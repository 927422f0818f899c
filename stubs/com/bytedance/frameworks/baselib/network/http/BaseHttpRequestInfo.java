/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.http.BaseHttpRequestInfo (record of one request: remote address and context); only the members this project uses. */
package com.bytedance.frameworks.baselib.network.http;

import com.bytedance.ttnet.http.RequestContext;

public class BaseHttpRequestInfo {
    public String remoteIp;
    public RequestContext reqContext;
}
