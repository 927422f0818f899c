/* Stand-in for the outside SDK class com.ss.android.deviceregister.utils.c (reads the device MAC address); only the members this project calls. */
package com.ss.android.deviceregister.utils;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

public final class c {
    private c() {
    }

    /** MAC of wlan0, else eth0, as "aa:bb:cc:dd:ee:ff"; null when neither can be read. */
    public static String f(Context context) {
        String mac = macOf("wlan0");
        return mac != null ? mac : macOf("eth0");
    }

    private static String macOf(String name) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!name.equalsIgnoreCase(ni.getName())) {
                    continue;
                }
                byte[] hw = ni.getHardwareAddress();
                if (hw == null || hw.length == 0) {
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                for (byte x : hw) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format(Locale.ROOT, "%02x", x));
                }
                return sb.toString();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
