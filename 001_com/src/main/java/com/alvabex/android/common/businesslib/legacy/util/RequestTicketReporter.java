/*
 * Installs a global processor in RequestTicketUtil. When a request's ticket differs from the
 * response's ticket, the processor marks the request info and logs a "req_ticket_unmatch" event
 * with the URL, both tickets and the remote IP. It also forwards set-cookie events to AppLog.
 * Every error inside either callback is swallowed.
 */
package com.alvabex.android.common.businesslib.legacy.util;

import com.bytedance.common.utility.StringUtils;
import com.bytedance.ttnet.http.HttpRequestInfo;
import com.bytedance.ttnet.utils.RequestTicketUtil;
import com.ss.android.common.applog.AppLog;

import org.json.JSONObject;

public class RequestTicketReporter {
    public static void registerTicketProcessor() {
        RequestTicketUtil.setRequestTicketProcessor(new RequestTicketUtil.IRequestTicketProcessor() {
            @Override
            public void checkReqTicket(String url, String reqTicket, String resTicket, HttpRequestInfo requestInfo) {
                try {
                    // Nothing is checked without a URL and a request ticket; with a request
                    // ticket, an empty response ticket still counts as a mismatch.
                    if (StringUtils.isEmpty(url) || StringUtils.isEmpty(reqTicket)) {
                        return;
                    }
                    if (StringUtils.equal(reqTicket, resTicket)) {
                        return;
                    }
                    JSONObject extraJson = new JSONObject();
                    extraJson.put("url", url);
                    extraJson.put("req_ticket", reqTicket);
                    extraJson.put("res_ticket", resTicket);
                    if (requestInfo != null && !StringUtils.isEmpty(requestInfo.remoteIp)) {
                        extraJson.put("remote_ip", requestInfo.remoteIp);
                    }
                    if (requestInfo != null) {
                        // The flag is set on the request info passed in, so code that holds the
                        // same object can see the mismatch.
                        requestInfo.reqTicketUnmatch = true;
                    }
                    AppLog.onEvent(null, "umeng", "req_ticket_unmatch", null, 0L, 0L, extraJson);
                } catch (Throwable ex) {
                }
            }

            @Override
            public void sendSetCookieEvent(String tag, String label, int duration, boolean setCookie, JSONObject extraJson) {
                try {
                    // The duration goes in as the event value, and setCookie goes in as 1 or 0 in
                    // the extra value slot.
                    AppLog.onEvent(null, "umeng", tag, label, duration, setCookie ? 1 : 0, extraJson);
                } catch (Throwable ex) {
                }
            }
        });
    }
}
