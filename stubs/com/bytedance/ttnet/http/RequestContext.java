/* Stand-in for the outside SDK class com.bytedance.ttnet.http.RequestContext (per-request context passed as extra info); only the members this project uses. */
package com.bytedance.ttnet.http;

public class RequestContext {
    public String remoteIp;
    public int cdn_request_num;
    public int https_to_http;
}
