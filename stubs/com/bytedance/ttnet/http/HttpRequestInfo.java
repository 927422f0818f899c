/* Stand-in for the outside SDK class com.bytedance.ttnet.http.HttpRequestInfo (timing record of one request); only the members this project uses. */
package com.bytedance.ttnet.http;

import com.bytedance.frameworks.baselib.network.http.BaseHttpRequestInfo;

import org.json.JSONObject;

public class HttpRequestInfo extends BaseHttpRequestInfo {
    public long requestStart;
    public long responseBack;
    public long completeReadResponse;
    public long requestEnd;
    public int recycleCount;
    public long dnsTime;
    public long connectTime;
    public long sslTime;
    public long sendTime;
    public long ttfbMs;
    public long receiveTime;
    public long totalTime;
    public boolean isSocketReused;
    public long sentByteCount;
    public long receivedByteCount;
    public String requestLog;
    public JSONObject extraInfo;
    public boolean downloadFile;
    public boolean reqTicketUnmatch;

    /** Records are made with new here, so there is no factory to install. */
    public static void injectCreate() {
    }
}
