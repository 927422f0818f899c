/*
 * Builds the common request parameters as a JSON object and, on request, as a flat string map.
 * buildCommonParams first copies the entries that NetworkParams.putCommonParams supplies.
 * fillAppParams then adds package, version, device, display, locale, timezone, network and
 * user-agent fields, and calls fillNetworkParams to add carrier, ROM and client udid fields. The
 * client udid is stored in the "clientudid" shared preferences. When external storage is writable,
 * it is also mirrored in a locked file in the SD-card cache, and a valid value found there is
 * reused. getClientUdid and getCachedClientUdid are synchronized on the class, so creating the
 * udid and reading it never interleave.
 */
package com.alvabex.android.common.businesslib.common.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.android.ManifestData;
import com.bytedance.frameworks.baselib.network.http.NetworkParams;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.jupiter.StringCodec;
import com.alvabex.storage.file.EnvironmentUtils;
import com.pluto.Pluto;
import com.ss.android.common.util.ToolUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderUtils {
    private static final String TAG = "HeaderUtils";

    /**
     * Returns null, not an empty object, when putCommonParams adds nothing, so the app fields are
     * only added when there is at least one common entry. If fillAppParams stops early on a failed
     * package lookup, the object still holds the copied common entries.
     */
    public static JSONObject buildCommonParams(Context applicationContext) throws JSONException {
        JSONObject commonJson = new JSONObject();
        LinkedHashMap<String, String> commonParams = new LinkedHashMap<>();
        NetworkParams.putCommonParams(commonParams, true);
        if (commonParams.size() == 0) {
            return null;
        }
        Iterator iterator = commonParams.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry) iterator.next();
            commonJson.put((String) entry.getKey(), entry.getValue());
        }
        fillAppParams(commonJson, applicationContext);
        return commonJson;
    }

    /**
     * The null from buildCommonParams becomes an empty HashMap, so callers always get a non-null
     * map.
     */
    public static Map<String, String> getCommonHeaderMap(Context context) throws JSONException {
        JSONObject commonParams = buildCommonParams(context);
        if (commonParams == null) {
            return new HashMap<>();
        }
        return toStringMap(commonParams);
    }

    /**
     * String.valueOf flattens every value, so the int timezone -5 becomes "-5" and sdk_version 1
     * becomes "1".
     */
    private static Map<String, String> toStringMap(JSONObject json) throws JSONException {
        HashMap<String, String> map = new HashMap();
        Iterator iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            Object value = json.get(key);
            map.put(key, String.valueOf(value));
        }
        return map;
    }

    /**
     * Returns false only when the package lookups at the start throw, before any of the later
     * fields are written. Each later group sits in its own try, so an exception skips the rest of
     * its own group but not the groups after it.
     */
    private static boolean fillAppParams(JSONObject jsonObject, Context context) {
        Map<String, String> args = new HashMap();
        try {
            String packageName = context.getPackageName();
            // The result is discarded: the call matters only because a missing package throws here
            // and ends the method with false.
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            args.put("package", context.getPackageName());
            args.put("app_version", ManifestData.getString(context, "SS_VERSION_NAME"));
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // labelRes is 0 when the label is not a resource, so display_name is written only for
            // a resource-backed label.
            if (applicationInfo != null && applicationInfo.labelRes > 0) {
                jsonObject.put("display_name", context.getString(applicationInfo.labelRes));
            }
        } catch (Exception e) {
            return false;
        }
        String[] builderKeys = new String[]{"appkey", "package", "app_version"};
        String key;
        String value;
        try {
            for (int i = 0; i < builderKeys.length; i++) {
                key = builderKeys[i];
                value = (String) args.get(key);
                // A missing or empty key is skipped. The remaining fields are still written.
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                jsonObject.put(key, value);
            }
            // These four fixed fields share the try with the loop above, so an exception from any
            // put there also skips them.
            jsonObject.put("sdk_version", 1);
            jsonObject.put("os", "Android");
            jsonObject.put("device_model", Build.MODEL);
            jsonObject.put("device_manufacturer", Build.MANUFACTURER);
        } catch (Exception e) {
        }
        try {
            int density = context.getResources().getDisplayMetrics().densityDpi;
            String densityStr = null;
            // Only 120, 240 and 320 dpi get their own names; any other density, for example 160 or
            // 480, is reported as mdpi.
            switch (density) {
                case 120:
                    densityStr = "ldpi";
                    break;
                case 240:
                    densityStr = "hdpi";
                    break;
                case 320:
                    densityStr = "xhdpi";
                    break;
                default:
                    densityStr = "mdpi";
                    break;
            }
            jsonObject.put("display_density", densityStr);
        } catch (Exception e) {
        }
        try {
            value = context.getResources().getConfiguration().locale.getLanguage();
            if (!StringUtils.isEmpty(value)) {
                jsonObject.put("language", value);
            }
            value = NetworkUtils.getMacAddress(context);
            if (!StringUtils.isEmpty(value)) {
                jsonObject.put("mc", value);
            }
            // getRawOffset is in milliseconds and ignores daylight saving. Integer division by
            // 3,600,000 truncates toward zero, so UTC+5:30 (19,800,000 ms) gives 5 and UTC-3:30
            // gives -3. The result is then clamped to the range -12..12.
            int timezone = TimeZone.getDefault().getRawOffset() / 3600000;
            if (timezone < -12) {
                timezone = -12;
            } else if (timezone > 12) {
                timezone = 12;
            }
            jsonObject.put("timezone", timezone);
            value = NetworkUtils.getNetworkAccessType(context);
            // access is checked only for null, so an empty string is still written, unlike the
            // fields above.
            if (value != null) {
                jsonObject.put("access", value);
            }

        } catch (Exception e) {
            //ignore
        }

        // Runs even when the locale, MAC, timezone or access group threw, because that group's
        // exception is swallowed.
        fillNetworkParams(context, jsonObject);

        try {
            // This method only reads user_agent, so the field stays absent while no non-empty
            // value is stored under that key.
            SharedPreferences ssp = Pluto.getSharedPreferences(context, "applog_stats", Context.MODE_PRIVATE);
            value = ssp.getString("user_agent", null);
            if (!StringUtils.isEmpty(value)) {
                jsonObject.put("user_agent", value);
            }
        } catch (Exception err) {
            //ignore
        }
        return true;
    }

    /**
     * Telephony values and the ROM string are gathered in separate tries, so a failure in one
     * leaves the other usable. Each field is then written only when it is non-empty.
     */
    private static void fillNetworkParams(Context context, JSONObject jsonObject) {
        String oper = null;
        String carrierName = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = tm.getNetworkOperatorName();
            oper = tm.getNetworkOperator();
        } catch (Throwable ignored) {
        }
        StringBuilder sb = new StringBuilder();
        try {
            // The ROM string is a prefix plus Build.VERSION.INCREMENTAL. One check yields "MIUI-"
            // + incremental. Otherwise an optional "EMUI-" is followed by the reported version and
            // "-" when that version is non-empty, giving "EMUI-" + version + "-" + incremental.
            if (ToolUtils.isMiui()) {
                sb.append("MIUI-");
            } else {
                String emuiVersion = ToolUtils.getEmuiInfo();
                if (ToolUtils.isEmui(emuiVersion)) {
                    sb.append("EMUI-");
                }
                if (!TextUtils.isEmpty(emuiVersion)) {
                    sb.append(emuiVersion).append("-");
                }
            }
            sb.append(android.os.Build.VERSION.INCREMENTAL);
        } catch (Throwable t) {
        }
        try {
            String uuid = null;
            // getClientUdid may create a new udid and persist it to preferences and storage, so
            // building headers can write state.
            String clientUdid = getClientUdid(context);
            if (!StringUtils.isEmpty(carrierName)) {
                jsonObject.put("carrier", carrierName);
            }
            if (!StringUtils.isEmpty(oper)) {
                jsonObject.put("mcc_mnc", oper);
            }
            if (!StringUtils.isEmpty(clientUdid)) {
                jsonObject.put("clientudid", clientUdid);
            }
            // sb is empty only if the builder try threw before anything was appended, or if every
            // appended part was empty.
            if (sb.length() > 0) {
                uuid = sb.toString();
                jsonObject.put("rom", uuid);
            }
        } catch (JSONException e) {
            Logger.w(TAG, "prepareUDID exception: " + e);
        }
    }

    /**
     * Accepts 13 to 128 characters made only of hex digits in either case and '-'. The
     * 36-character form of a random UUID passes. An empty string fails the length check before the
     * loop runs.
     */
    private static boolean isValidUdid(String udid) {
        boolean isValid = false;
        if (udid == null) {
            return false;
        }
        int udidLen = udid.length();
        if (udidLen < 13 || udidLen > 128) {
            return false;
        }
        for (int i = 0; i < udidLen; i++) {
            char c = udid.charAt(i);
            // isValid becomes true after each accepted character and is reset, with a break, at
            // the first rejected one, so the result reflects the whole string.
            if (!(c >= '0' && c <= '9') && !((c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F') || c == '-')) {
                isValid = false;
                break;
            }
            isValid = true;
        }
        return isValid;
    }

    /**
     * Returns the udid stored in fName under the external cache dir when it is valid; otherwise it
     * overwrites the file with defaultUdid and returns that. When storage is not writable, the
     * directory can't be made, or any I/O fails, defaultUdid is returned without the file holding
     * it.
     */
    private static String loadOrSaveUdidFile(String fName, String defaultUdid) {
        String filePath = null;
        File udidFile = null;
        RandomAccessFile raf = null;
        FileLock lock = null;
        try {
            if (EnvironmentUtils.isExternalStorageWritable()) {
                String cacheDir = EnvironmentUtils.getSDCardCachePath(BaseApplication.getInst());
                filePath = cacheDir + "/" + fName;

                // Make dir
                File dir = new File(cacheDir);
                if (!dir.exists() && !dir.mkdirs()) {
                    return defaultUdid;
                }
                udidFile = new File(filePath);
                raf = new RandomAccessFile(udidFile, "rwd");
                // The exclusive channel lock keeps the read-then-overwrite step whole against
                // other processes that lock the same file.
                lock = raf.getChannel().lock();
                if (udidFile.isFile()) {
                    // Reading up to 129 bytes detects content longer than the 128-character limit.
                    // A read of 129 bytes counts as too long, and a read of 0 or -1 means an empty
                    // file; both lead to a rewrite.
                    byte[] udidBytes = new byte[129];
                    int numBytes = raf.read(udidBytes, 0, 129);
                    if (numBytes > 0 && numBytes < 129) {
                        String loadedUdid = StringCodec.decode(udidBytes, 0, numBytes, "UTF-8");
                        if (isValidUdid(loadedUdid)) {
                            raf.close();
                            return loadedUdid;
                        }
                    }
                }
                byte[] bytes = defaultUdid.getBytes("UTF-8");
                // Truncating first stops leftover bytes of a longer old value from trailing the
                // new udid.
                raf.setLength(0);
                raf.write(bytes);
                raf.close();
            }
            return defaultUdid;
        } catch (Exception e) {
            Logger.d(TAG, "load openudid exception " + e);
        } finally {
            // The finally releases the lock and closes the file on every path, including the early
            // returns above.
            if (lock != null) {
                try {
                    lock.release();
                } catch (Exception e) {
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                }
            }
        }
        return defaultUdid;
    }

    /**
     * Prefers the stored preference value. When that value is missing or invalid, a fresh random
     * UUID is offered to loadOrSaveUdidFile. That call returns the file's udid if a valid one
     * exists, so the same id can come back after preferences are cleared. Returns "" if anything
     * throws.
     */
    private synchronized static String getClientUdid(Context context) {
        try {
            SharedPreferences prefs = Pluto.getSharedPreferences(context, "clientudid", 0);
            String udid = prefs.getString("clientudid", null);
            if (!isValidUdid(udid)) {
                udid = UUID.randomUUID().toString();
                final String tmpUdid = udid;
                final String sdUdid = loadOrSaveUdidFile("clientudid" + ".dat", tmpUdid);
                if (isValidUdid(sdUdid)) {
                    udid = sdUdid;
                }
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("clientudid", udid);
                // commit writes synchronously, so the next call under this class lock reads the
                // saved value.
                edit.commit();
            }
            return udid;
        } catch (Exception e) {
            Logger.w(TAG, "exception when making client_udid: " + e);
        }
        return "";
    }

    /**
     * Reads the stored udid without creating one. It returns "" for a null context and until
     * getClientUdid has saved a value.
     */
    public synchronized static String getCachedClientUdid(Context context) {
        if (context == null) {
            return "";
        }
        try {
            SharedPreferences prefs = Pluto.getSharedPreferences(context, "clientudid", 0);
            return prefs.getString("clientudid", "");
        } catch (Exception e) {
            Logger.w(TAG, "exception when making client_udid: " + e);
        }
        return "";
    }
}
