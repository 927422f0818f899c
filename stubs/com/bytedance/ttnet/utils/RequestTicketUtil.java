/* Stand-in for the outside SDK class com.bytedance.ttnet.utils.RequestTicketUtil (gives the app's request-ticket checker the tickets of each request; this stand-in sends no tickets, so it is never asked); only the members this project calls. */
package com.bytedance.ttnet.utils;

import com.bytedance.ttnet.http.HttpRequestInfo;

import org.json.JSONObject;

public final class RequestTicketUtil {
    private RequestTicketUtil() {
    }

    public interface IRequestTicketProcessor {
        void checkReqTicket(String url, String reqTicket, String resTicket, HttpRequestInfo requestInfo);

        void sendSetCookieEvent(String tag, String label, int duration, boolean setCookie, JSONObject extraJson);
    }

    public static void setRequestTicketProcessor(IRequestTicketProcessor p) {
    }
}
