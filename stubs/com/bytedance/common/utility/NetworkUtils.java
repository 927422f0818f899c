/* Stand-in for the outside SDK class com.bytedance.common.utility.NetworkUtils (network state via ConnectivityManager, query formatting); only the members this project calls. */
package com.bytedance.common.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Pair;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class NetworkUtils {
    public enum NetworkType {
        NONE, MOBILE, WIFI
    }

    public enum CompressType {
        GZIP, DEFLATER
    }

    private static NetworkInfo activeInfo(Context context) {
        if (context == null) return null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    public static NetworkType getNetworkTypeFast(Context context) {
        NetworkInfo info = activeInfo(context);
        if (info == null || !info.isConnected()) return NetworkType.NONE;
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.WIFI : NetworkType.MOBILE;
    }

    /** "wifi", "2g", "3g", "4g", "5g" or "mobile", another transport's name in lower case, or null when offline. */
    public static String getNetworkAccessType(Context context) {
        NetworkInfo info = activeInfo(context);
        if (info == null || !info.isConnected()) return null;
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI) return "wifi";
        if (type != ConnectivityManager.TYPE_MOBILE) {
            String name = info.getTypeName();
            return name == null ? null : name.toLowerCase(Locale.US);
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "mobile";
        }
    }

    /** MAC of the Wi-Fi connection as the system reports it, or null. */
    public static String getMacAddress(Context context) {
        if (context == null) return null;
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
            return wi == null ? null : wi.getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /** name=value pairs, URL-encoded with the given charset and joined by '&'. */
    public static String format(List<? extends Pair<String, String>> pairs, String encoding) {
        StringBuilder sb = new StringBuilder();
        if (pairs == null) return "";
        try {
            for (Pair<String, String> p : pairs) {
                if (p == null || p.first == null) continue;
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(p.first, encoding)).append('=');
                if (p.second != null) sb.append(URLEncoder.encode(p.second, encoding));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        return sb.toString();
    }
}
