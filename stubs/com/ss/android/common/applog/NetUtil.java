/* Stand-in for the outside SDK class com.ss.android.common.applog.NetUtil (common request params and request-error classification); only the members this project calls. */
package com.ss.android.common.applog;

import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;

import javax.net.ssl.SSLException;

public final class NetUtil {
    public interface IAppParam {
        void getSSIDs(Context context, Map<String, String> out);
    }

    private static volatile IAppParam sAppParam;

    private NetUtil() {
    }

    public static void setAppParam(IAppParam param) {
        sAppParam = param;
    }

    /** Puts the logger's common params into the map; a set IAppParam then adds its ids. The flag is accepted and not used. */
    public static void putCommonParams(Map<String, String> params, boolean flag) {
        if (params == null) {
            return;
        }
        params.putAll(AppLog.commonParams());
        IAppParam p = sAppParam;
        if (p != null) {
            p.getSSIDs(AppLog.context(), params);
        }
    }

    /** 0 no error, 1 unknown, 2 timeout, 3 connect failed, 4 unknown host, 5 SSL, 6 other I/O. */
    public static int checkHttpRequestException(Throwable e, String[] urls) {
        if (e == null) {
            return 0;
        }
        if (e instanceof SocketTimeoutException) {
            return 2;
        }
        if (e instanceof ConnectException) {
            return 3;
        }
        if (e instanceof UnknownHostException) {
            return 4;
        }
        if (e instanceof SSLException) {
            return 5;
        }
        if (e instanceof IOException) {
            return 6;
        }
        return 1;
    }
}
