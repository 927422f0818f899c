/*
 * Network helpers: a URL scheme check, a mapping from a thrown exception to a numeric error code,
 * and a test of whether two text colors look alike. hasSimilarTextColor reads two colors and
 * compares them with isSimilarColor.
 */
package com.alvabex.android.common.businesslib.common.misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException;
import com.alvabex.android.common.businesslib.common.network.NetworkUtilsCompat2;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;

public class HttpUtils {
    public static boolean isHttpUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }

        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Any throwable that no branch recognises keeps 18. The specific IOException subclasses are
     * tested before the final IOException branch, which would otherwise take them all and give 15.
     */
    public static int getErrorCode(Context context, Throwable ex) {
        int errorCode = 18;
        if (ex instanceof ConnectTimeoutException) {
            errorCode = 13;
        } else if (ex instanceof SocketTimeoutException) {
            errorCode = 14;
        } else if (ex instanceof SocketException) {
            Logger.v("HttpUtils", "api socket exception: " + ex);
            errorCode = 15;
        } else if (ex instanceof SSLPeerUnverifiedException) {
            errorCode = 21;
            Logger.v("HttpUtils", "api ssl exception: " + ex);
        } else if (ex instanceof HttpResponseException) {
            if (((HttpResponseException) ex).getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                errorCode =  19;
            }else {
                errorCode = 16;
            }
            Logger.w("HttpUtils", "server error: " + ex);
        } else  if(!(ex instanceof IOException)) {
            Logger.w("HttpUtils", "api exception: " + ex);
        } else {
            Logger.v("HttpUtils", "api io exception: " + ex);
            errorCode = 15;
        }

        // The context only acts as a switch. When it is non-null, a socket or read-timeout code
        // (15 or 14) becomes 12 if no network is available; a connect timeout keeps 13.
        if (context != null) {
            if ((errorCode == 15 || errorCode == 14) && !NetworkUtilsCompat2.isNetworkAvailable()) {
                errorCode = 12;
            }
        }

        return errorCode;
    }

    public static boolean hasSimilarTextColor(Context context) {
        // Runs only on API level 21 and above with a context. Any failure gives false, and the
        // TypedArray is recycled in finally either way.
        if (Build.VERSION.SDK_INT > 20 && context != null) {
            TypedArray ts = null;
            try {
                int textColor1st = context.getResources().getColor(2131624027);
                ts = context.obtainStyledAttributes(2131558577, new int[]{android.R.attr.textColor, android.R.attr.textSize});
                int textColor2nd = ts.getColor(0, android.graphics.Color.TRANSPARENT);
                if (HttpUtils.isSimilarColor(textColor1st, textColor2nd)) {
                    Logger.d("HttpUtils", "similar color:" + textColor1st + " " + textColor2nd);
                    return true;
                }
            } catch (Throwable e1) {

            } finally {
                if (ts != null) {
                    try {
                        ts.recycle();
                    } catch (Throwable e2) {
                    }
                }
            }
        }

        return false;
    }

    public static boolean isSimilarColor(int color1, int color2) {
        if (color1 == color2) {
            return true;
        }

        // Setting full alpha makes the distance ignore transparency, while the equality check
        // above still compares alpha.
        color1 = color1 | 0xFF000000;
        color2 = color2 | 0xFF000000;
        int deltaR = Color.red(color1) - Color.red(color2);
        int deltaG = Color.green(color1) - Color.green(color2);
        int deltaB = Color.blue(color1) - Color.blue(color2);

        // Euclidean RGB distance. Example: black against 0x404040 differs by 64 per channel, so
        // sqrt(3*64*64) is about 110.9, under 120 and similar; against 0x505050 it is about 138.6,
        // not similar.
        double value = Math.sqrt((deltaR * deltaR) + (deltaG * deltaG) +  (deltaB * deltaB));
        Logger.d("HttpUtils", "value:" + value);

        return value < 120;
    }
}
