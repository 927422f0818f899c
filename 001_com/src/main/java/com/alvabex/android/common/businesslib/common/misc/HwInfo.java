/*
 * Collects device identifiers: the eth0 and Wi-Fi MAC addresses, the Bluetooth address, and the
 * SSID and BSSID of the connected Wi-Fi network. Every platform query goes through a small private
 * wrapper. Each wrapper first asks GrRiskGuard.isRiskFree and, if that fails, reports the risk and
 * returns an empty string, null, false or an empty enumeration instead of calling the system.
 * Public methods chain several sources and fall back when a result is empty or fails
 * AppTraitFixer's validity check. The SSID and Wi-Fi MAC are cached in static TelephonyInfoCache
 * fields together with timestamps.
 */
package com.alvabex.android.common.businesslib.common.misc;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.bytedance.common.utility.Logger;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.trait.AppTraitFixer;
import com.alvabex.android.tv.application.TvApplicationDelegate;
import com.alvabex.android.tv.hook.ClassLoaderHelper;
import com.alvabex.android.tv.hook.GrRiskGuard;
import com.alvabex.android.tv.hook.TelephonyInfoCache;
import com.veldavia.builddependencies.util.ImportantLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class HwInfo {
    /**
     * Queries the system at most once per TvApplicationDelegate.IPC_INTERVAL. Between refreshes it
     * returns the value stored in TelephonyInfoCache.simIccId, so a stale SSID can be returned
     * until the interval passes.
     */
    private static String getWifiSsid(WifiInfo info) {
        if (!GrRiskGuard.isRiskFree()) {
            GrRiskGuard.reportRisk();
            return "";
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime - TelephonyInfoCache.simIccIdTime > TvApplicationDelegate.IPC_INTERVAL) {
            TelephonyInfoCache.simIccId = info.getSSID();
            TelephonyInfoCache.simIccIdTime = currentTime;
        }
        return TelephonyInfoCache.simIccId;
    }

    /**
     * Returns the connection info only while the Wi-Fi network state is CONNECTED and an SSID
     * could be read. Any exception gives null, including a missing system service or network info.
     */
    public static WifiInfo getWifiInfo(Context context) {
        if (context == null) {
            return null;
        }

        try {
            WifiManager wifiManager = (WifiManager) context
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = getConnectionInfo(wifiManager);
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // If the guard blocks getConnectionInfo, wifiInfo is null, but getWifiSsid then
            // returns "" without touching it. The non-null check passes and null is returned.
            if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
                String ssid = getWifiSsid(wifiInfo);
                if (ssid != null) {
                    return wifiInfo;
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Tries the sysfs file first and falls back to scanning network interfaces when that value is
     * not valid. The result is never null; no address gives "".
     */
    public static String getMacAddress() {
        String mac = readEth0Mac();
        if (!AppTraitFixer.Companion.isAppTraitValid(mac)) {
            mac = getEth0MacFromInterfaces();
        }

        if (TextUtils.isEmpty(mac)) {
            return "";
        }
        return mac;
    }

    /**
     * 尝试读取文件系统，获取eth0的MAC地址
     */
    private static String readEth0Mac() {
        // Returns "" when the file cannot be read. Otherwise the content is uppercased, trimmed
        // and stripped of newlines, so a line such as "aa:bb:cc:dd:ee:ff\n" becomes
        // "AA:BB:CC:DD:EE:FF".
        String result = "";
        try {
            StringBuffer resultBuffer = new StringBuffer(1000);
            BufferedReader in = new BufferedReader(new FileReader(
                    "/sys/class/net/eth0/address"));
            char[] buf = new char[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                resultBuffer.append(String.valueOf(buf, 0, len));
            }
            in.close();
            result = resultBuffer.toString().toUpperCase();
        } catch (IOException e) {
            Logger.e("hwinfo", "getWifiMacAddress, IOException", e);
        }

        if (!TextUtils.isEmpty(result)) {
            result = result.trim();
            result = result.replaceAll("\n", "");
        }
        return result;
    }


    /**
     * Uses the same time-gated caching as getWifiSsid, stored in
     * TelephonyInfoCache.networkOperator and networkOperatorTime. A blocked guard gives null
     * without touching the cache.
     */
    private static String getWifiMac(WifiInfo info) {
        if (!GrRiskGuard.isRiskFree()) {
            GrRiskGuard.reportRisk();
            return null;
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime - TelephonyInfoCache.networkOperatorTime > TvApplicationDelegate.IPC_INTERVAL) {
            TelephonyInfoCache.networkOperator = info.getMacAddress();
            TelephonyInfoCache.networkOperatorTime = currentTime;
        }
        return TelephonyInfoCache.networkOperator;
    }

    /**
     * Matches the interface name "eth0" without regard to case and returns the first one that has
     * hardware address bytes. If none is found, or the scan throws, the result is "".
     */
    private static String getEth0MacFromInterfaces() {
        String mac = "";
        try {
            List<NetworkInterface> all = Collections.list(getNetworkInterfaces());
            for (NetworkInterface nif: all) {
                if (!nif.getName().equalsIgnoreCase("eth0")) {
                    continue;
                }
                byte[] macBytes = getHardwareAddress(nif);
                if (macBytes == null || macBytes.length == 0) {
                    continue;
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Formatter prints negative bytes as unsigned, so 0xAB becomes "AB". The
                    // trailing colon is then removed, so bytes 0A and 1B give "0A:1B".
                    res1.append(String.format("%02X:",b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                mac = res1.toString();

                return mac;
            }
        } catch (Exception ex) {
        }
        return mac;
    }

    /**
     * 获取wlan0的MAC地址, 注意需要权限 android.permission.ACCESS_WIFI_STATE
     */
    public static String getDeviceMacAddress(Context context) {
        // Tries the sources in order: a TCL-specific sysfs read, the Wi-Fi connection info, then
        // the hardware address of the interface named by getWifiInterfaceName. If none succeeds,
        // it returns whatever value was last obtained, which may have failed the validity check or
        // be null.
        String mac = "";

        // This path runs only when the build brand contains "tcl" and the application channel is
        // exactly "tcl".
        if (Build.BRAND.toLowerCase().contains("tcl") && "tcl".equals(BaseApplication.getInst().getChannel())) {
            mac = getTclWlanMac();
            if (AppTraitFixer.Companion.isAppTraitValid(mac)) {
                return mac;
            }
        }

        WifiInfo wifiInfo = getWifiInfo(context);
        if (wifiInfo != null) {
            mac = getWifiMac(wifiInfo);
        }

        if (AppTraitFixer.Companion.isAppTraitValid(mac)) {
            return mac;
        }

        try {
            Enumeration<NetworkInterface> all = getNetworkInterfaces();
            String wifiInterfaceName = getWifiInterfaceName();
            while (all.hasMoreElements()) {
                NetworkInterface nif = all.nextElement();
                byte[] macBytes = getHardwareAddress(nif);
                if (macBytes == null || macBytes.length == 0) {
                    continue;
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:",b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                String interfaceMac = res1.toString();

                // Every interface with an address is formatted, but only the one whose name
                // matches the Wi-Fi interface name is returned. With a blocked guard the
                // enumeration is empty and the loop does nothing.
                if (nif.getName().equals(wifiInterfaceName)) {
                    return interfaceMac;
                }
            }
        } catch (Exception e) {
            ImportantLog.e("hwinfo", e.getMessage());
        }
        return mac;
    }


    /**
     * Returns "" when blocked, so a blocked Bluetooth fallback yields an empty string rather than
     * null.
     */
    private static String getSecureSetting(ContentResolver resolver, String name) {
        if (!GrRiskGuard.isRiskFree()) {
            GrRiskGuard.reportRisk();
            return "";
        }
        return Settings.Secure.getString(resolver, name);
    }


    /**
     * 获取蓝牙MAC地址, 注意需要权限 android.permission.BLUETOOTH
     */
    public static String getBluetoothMac(Context context) {
        // Returns null for a null context, a missing or disabled adapter, or any exception. When
        // the guard blocks the address read, the result is also null and the secure-setting lookup
        // is skipped.
        if (context == null) {
            return null;
        }

        String address = null;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                if (isBluetoothEnabled(bluetoothAdapter)) {
                    address = getBluetoothAddress(bluetoothAdapter);
                    if("02:00:00:00:00:00".equals(address) ) {
                        //系统API读取到的蓝牙mac地址无意义,换个接口
                        address = getSecureSetting(context.getContentResolver(), "bluetooth_address");
                    }
                } else {
                    if (Logger.debug()) {
                        Logger.d("hwinfo", "蓝牙未开启");
                    }
                }
            } else {
                if (Logger.debug()) {
                    Logger.d("hwinfo", "没有蓝牙设备");
                }
            }
        } catch (Exception e) {

        }
        return address;
    }

    /**
     * Returns null unless the device is connected to Wi-Fi, and "" when the guard blocks the read.
     */
    public static String getWifiSsid(Context context) {
        WifiInfo info = getWifiInfo(context);
        if (info != null) {
            return getWifiSsid(info);
        }
        return null;
    }

    /**
     * 获取wifi interface名字， 默认为wlan0
     */
    private static String getWifiInterfaceName() {
        String interfaceName = "wlan0";
        try {
            Class sysProp = ClassLoaderHelper.forName("android.os.SystemProperties");
            Method method = sysProp.getMethod("get", String.class, String.class);
            // The receiver passed to invoke is ignored because SystemProperties.get is static. Any
            // reflection failure leaves the default in place.
            String wifiName = (String) method.invoke(sysProp, "wifi.interface", "wlan0");
            interfaceName = wifiName;
        } catch (Exception e) {
        }
        return interfaceName;
    }

    private static String getTclWlanMac() {
        String hardwareAddress = "";
        BufferedReader bufferedReader = null;
        InputStream inputStream = null;
        try {
            // Runs "cat" as a subprocess and keeps only the first output line, trimmed and
            // uppercased. No output or an IOException gives "".
            String string = "cat /sys/class/net/wlan0/address";
            Process cmd = Runtime.getRuntime().exec(string);
            inputStream = cmd.getInputStream();
            InputStreamReader inputStreamReader =
                    new InputStreamReader(inputStream);
            bufferedReader = new LineNumberReader(inputStreamReader);
            String line = "";
            while (line != null) {
                line = bufferedReader.readLine();
                if (line != null) {
                    hardwareAddress = line.trim();
                    hardwareAddress =hardwareAddress.toUpperCase();
                    break;
                }
            }
        } catch (IOException ex) {
            Logger.e("hwinfo", "getTclWLanMac, IOException1", ex);
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                Logger.e("hwinfo", "getTclWLanMac, IOException1", e);
            }

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Logger.e("hwinfo", "getTclWLanMac, IOException1", e);
            }
        }

        return hardwareAddress;
    }

    /**
     * Returns null when not connected to Wi-Fi, when the guard blocks, or when anything throws.
     */
    public static String getWifiBssid(Context context) {
        String bssid = null;
        try {
            WifiInfo wifiInfo = getWifiInfo(context);
            if (wifiInfo != null) {
                bssid = getBssid(wifiInfo);
            }
        } catch (Exception e) {

        }
        return bssid;
    }


    private static byte[] getHardwareAddress(NetworkInterface nif) throws SocketException {
        if (!GrRiskGuard.isRiskFree()) {
            GrRiskGuard.reportRisk();
            return null;
        }
        return nif.getHardwareAddress();
    }

    private static String getBssid(WifiInfo info) {
        if (!GrRiskGuard.isRiskFree()) {
            GrRiskGuard.reportRisk();
            return null;
        }
        return info.getBSSID();
    }

    private static WifiInfo getConnectionInfo(WifiManager manager) {
        if (!GrRiskGuard.isRiskFree()) {
            GrRiskGuard.reportRisk();
            return null;
        }
        return manager.getConnectionInfo();
    }

    private static String getBluetoothAddress(BluetoothAdapter adapter) {
        if (!GrRiskGuard.isRiskFree()) {
            GrRiskGuard.reportRisk();
            return null;
        }
        return adapter.getAddress();
    }

    /**
     * Returning an empty enumeration instead of null lets callers loop over the result, or pass it
     * to Collections.list, with no null check.
     */
    private static Enumeration<NetworkInterface> getNetworkInterfaces() throws SocketException {
        if (!GrRiskGuard.isRiskFree()) {
            GrRiskGuard.reportRisk();
            return new GrRiskGuard.EmptyInterfaceEnumeration();
        }
        return NetworkInterface.getNetworkInterfaces();
    }

    private static boolean isBluetoothEnabled(BluetoothAdapter b) {
        if (!GrRiskGuard.isRiskFree()) {
            GrRiskGuard.reportRisk();
            return false;
        }
        return b.isEnabled();
    }
}
