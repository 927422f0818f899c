/*
 * Holds process-wide channel settings in static fields, filled once by the static initializer when
 * the application's channel is non-empty. The initializer reads a JSON file packed in the app's
 * own APK and copies its hosts, UI flags and texts into the fields. It then applies developer
 * overrides from SettingsStore, fills in hosts and tags by package type, and passes the channel
 * tag to AppLogHelper by reflection. Callers read the fields directly or through getters that
 * substitute fixed hosts when a value is empty.
 */
package com.alvabex.android.common.businesslib.channel;

import android.os.Build;
import android.text.TextUtils;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.reflect.Reflect;
import com.bytedance.crash.b_2;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.misc.SettingsStore;
import com.veldavia.builddependencies.util.ImportantLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelConfig {

    // store from channel_info
    public static boolean hideSearch;
    public static boolean hideLogin;
    public static boolean hideMenu;
    public static boolean hideQrCode;
    public static boolean iptvLayout;
    public static boolean hideExit;
    public static boolean killBackground;
    public static boolean specifiedCert;

    private static String apiHost;
    private static String imgHost;
    private static String cdnHost;
    private static String webSocketHost;
    /**
     * Static initializers run in text order, and this field comes before the static block at the
     * end, so it is already set when that block tests it.
     */
    private static final String baseChannel = BaseApplication.getInst().getChannel();

    public static String packageType = "wasu";
    public static String channelName = "wasu";

    public static boolean enableSmsLogin = true;

    /**
     * Returns early only if the api, img and cdn hosts are all non-empty. Otherwise a bestv
     * package type replaces all four hosts, including any already set, and any other type leaves
     * them as they are, so empty ones fall back in the getters.
     */
    public static void initHosts() {
        if (!TextUtils.isEmpty(apiHost) &&
                !TextUtils.isEmpty(imgHost) &&
                !TextUtils.isEmpty(cdnHost)) {
            return;
        }
        if (packageType.equals("bestv")) {
            apiHost = "api.tv-partner-b.example";
            imgHost = "img.tv-partner-b.example";
            cdnHost = "static.tv-partner-b.example";
            webSocketHost = "frontier.tv-partner-b.example";
        }
    }

    public static boolean isWasu(){
        return packageType.equals("wasu");
    }

    /**
     * A non-empty tvChannelTag clears channelName, but a bestv package type then sets it to bestv,
     * so bestv wins when both apply; otherwise channelName keeps wasu.
     */
    private static void initChannelTag(){
        if(!TextUtils.isEmpty(tvChannelTag)){
            channelName = "";
        }
        if(packageType.equals("bestv")){
            channelName = "bestv";
        }
    }

    public static String getApiHost() {
        // optString gives "" for a missing "api" key, so a file without it ends up here at the
        // fixed default host.
        return TextUtils.isEmpty(apiHost) ? "api.tv-partner-a.example" : apiHost;
    }

    public static String getImgHost() {
        return TextUtils.isEmpty(imgHost) ? "img.tv-partner-a.example" : imgHost;
    }

    public static String getCdnHost() {
        return TextUtils.isEmpty(cdnHost) ? "cdn.tv-partner-a.example" : cdnHost;
    }

    public static String getWebSocketHost() {
        return TextUtils.isEmpty(webSocketHost) ? "frontier.tv-partner-a.example" : webSocketHost;
    }

    public static String phoneDesc = "";
    public static String timeDesc = "";
    public static String addDesc = "";
    public static String tvChannelTag = "";
    public static String msSdkLicense = "";

    /**
     * KITKAT and older use publicSourceDir and later versions use sourceDir to locate the
     * installed APK. A JSON parse error skips every assignment below and leaves the declared
     * defaults, but the finally block still applies the developer overrides.
     */
    private static void loadChannelInfo() {
        try {
            String filePath;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                filePath = BaseApplication.getInst().getApplicationContext().getApplicationInfo().publicSourceDir;
            } else {
                filePath = BaseApplication.getInst().getApplicationContext().getApplicationInfo().sourceDir;
            }
            String channelInfo = readChannelInfoFromApk(filePath);
            JSONObject json = new JSONObject(channelInfo);
            ChannelExtras.parse(json);
            if (Logger.debug()) {
                Logger.d("channel info json:", json.toString());
            }

            apiHost = json.optString("api");
            imgHost = json.optString("img");
            cdnHost = json.optString("cdn");
            // A missing web_socket key gives the fixed frontier host and a missing package_type
            // keeps wasu; enable_sms_login defaults to true and the other flags to false.
            webSocketHost = json.optString("web_socket", "frontier.tv-partner-a.example");
            packageType = json.optString("package_type", "wasu");

            hideSearch = json.optBoolean("hide_search");
            hideLogin = json.optBoolean("hide_login");
            hideMenu = json.optBoolean("hide_menu");
            hideQrCode = json.optBoolean("hide_qr_code");
            hideExit = json.optBoolean("hide_exit");
            iptvLayout = json.optBoolean("iptv_layout");
            killBackground = json.optBoolean("kill_background");
            enableSmsLogin = json.optBoolean("enable_sms_login", true);
            specifiedCert = json.optBoolean("specified_cert");

            phoneDesc = json.optString("phone_desc");
            timeDesc = json.optString("time_desc");
            addDesc = json.optString("add_desc");
            tvChannelTag = json.optString("tv_channel_tag");
            msSdkLicense = json.optString("ms_sdk_license");

            loadPermissionList(json, "host_remove_permissions");

        } catch (JSONException e) {
            ImportantLog.d("ChannelType", "JSONException:" + e.toString());
        } finally {
            loadDeveloperOverrides();
        }
    }

    /**
     * Scans the entries for one fixed path and joins its lines with no separator, so line breaks
     * in the file are lost. It returns "{}" if the entry is absent, empty or unreadable, so the
     * caller's parse then produces defaults. Any throwable is caught and passed to b_2.a with a
     * message.
     */
    private static String readChannelInfoFromApk(String filePath) {
        System.out.println("readChannelInfoFromApk path: " + filePath);
        String result = "{}";
        ZipFile zf = null;
        BufferedReader reader = null;
        try {
            zf = new ZipFile(filePath);
            Enumeration enumeration = zf.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) enumeration.nextElement();
                String entryName = ze.getName();
                //地址固定
                if ("assets/xg_quick_build/channel_info.txt".equals(entryName)) {
                    InputStream is = zf.getInputStream(ze);
                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    String config = sb.toString();
                    if (!TextUtils.isEmpty(config)) {
                        result = config;
                    }
                    break;
                }
            }
        } catch (Throwable e) {
            b_2.a(e, "read channel info failed");
        } finally {
            // Closing the reader also closes the entry's input stream; the zip file is closed
            // separately afterwards.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return result;
    }

    /**
     * Appends to the shared list and creates it only when the array has entries, so with no array
     * or an empty one getHostRemovePermissions returns null. Entries that fail getString are
     * skipped.
     */
    private static void loadPermissionList(JSONObject json, String key) {
        JSONArray permissionArray = json.optJSONArray(key);
        if (permissionArray != null && permissionArray.length() > 0) {
            if (hostRemovePermissions == null) {
                hostRemovePermissions = new ArrayList<>();
            }
            for (int index = 0; index < permissionArray.length(); index++) {
                try {
                    hostRemovePermissions.add(permissionArray.getString(index));
                } catch (JSONException ignored) {
                }
            }
        }
    }

    /**
     * Its null initializer runs before the static block at the end of the class, so the list
     * filled there is not reset afterwards.
     */
    private static List<String> hostRemovePermissions = null;

    public static List<String> getHostRemovePermissions() {
        return hostRemovePermissions;
    }

    /**
     * Sets tvChannelTag only when neither the channel file nor a developer override has set it:
     * bestv for the bestv package type, wasu otherwise.
     */
    private static void initTvChannelTag() {
        if (!TextUtils.isEmpty(tvChannelTag)) {
            return;
        }
        if ("bestv".equals(packageType)) {
            tvChannelTag = "bestv";
        } else {
            tvChannelTag = "wasu";
        }
    }

    private static boolean tvChannelTagSet = false;

    /**
     * The flag is set before the reflective call, so the tag is passed at most once and a failed
     * call is not retried.
     */
    public static void reportChannelTag() {
        if (!tvChannelTagSet) {
            tvChannelTagSet = true;
            try {
                Reflect.on("com.alvabex.android.common.businesslib.legacy.helper.AppLogHelper")
                        .call("setTvChannelTag", new Class<?>[]{String.class}, tvChannelTag);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Active only when the enter_iptv_test_channel setting is non-empty. packageType is then
     * always replaced and becomes empty if developer_package_type is unset, which makes isWasu
     * false and makes initHosts set no hosts. Every public boolean flag is replaced, while hosts
     * and texts change only for non-empty values and webSocketHost is untouched. specified_cert
     * defaults to true here but to false from the channel file.
     */
    private static void loadDeveloperOverrides() {
        if (TextUtils.isEmpty(SettingsStore.getInstance().getString("enter_iptv_test_channel", ""))) {
            return;
        }
        packageType = SettingsStore.getInstance().getString("developer_package_type", "");
        String value = SettingsStore.getInstance().getString("developer_api", "");
        if (!TextUtils.isEmpty(value)) {
            apiHost = value;
        }
        value = SettingsStore.getInstance().getString("developer_img", "");
        if (!TextUtils.isEmpty(value)) {
            imgHost = value;
        }
        value = SettingsStore.getInstance().getString("developer_cdn", "");
        if (!TextUtils.isEmpty(value)) {
            cdnHost = value;
        }
        hideSearch = SettingsStore.getInstance().getBoolean("developer_hide_search", false);
        hideLogin = SettingsStore.getInstance().getBoolean("developer_hide_login", false);
        hideMenu = SettingsStore.getInstance().getBoolean("developer_hide_menu", false);
        hideQrCode = SettingsStore.getInstance().getBoolean("developer_hide_qr_code", false);
        hideExit = SettingsStore.getInstance().getBoolean("developer_hide_exit", false);
        iptvLayout = SettingsStore.getInstance().getBoolean("developer_iptv_layout", false);
        killBackground = SettingsStore.getInstance().getBoolean("developer_kill_background", false);
        enableSmsLogin = SettingsStore.getInstance().getBoolean("developer_enable_sms_login", true);
        specifiedCert = SettingsStore.getInstance().getBoolean("developer_specified_cert", true);
        value = SettingsStore.getInstance().getString("developer_phone_desc", "");
        if (!TextUtils.isEmpty(value)) {
            phoneDesc = value;
        }
        value = SettingsStore.getInstance().getString("developer_time_desc", "");
        if (!TextUtils.isEmpty(value)) {
            timeDesc = value;
        }
        value = SettingsStore.getInstance().getString("developer_add_desc", "");
        if (!TextUtils.isEmpty(value)) {
            addDesc = value;
        }
        value = SettingsStore.getInstance().getString("developer_tv_channel_tag", "");
        if (!TextUtils.isEmpty(value)) {
            tvChannelTag = value;
        }
    }

    public static String getTestApiHost() {
        // These addresses are fixed and ignore every loaded setting.
        return "192.168.129.132:17017";
    }

    public static String getTestImgHost() {
        return "192.168.129.132:17018";
    }

    static {
        // The order matters. initHosts and initChannelTag need packageType and tvChannelTag from
        // loading. initTvChannelTag must come after initChannelTag, because its default tag would
        // otherwise clear channelName. reportChannelTag then sends the final tag. With an empty
        // channel nothing loads and every field keeps its declared default.
        if (!TextUtils.isEmpty(baseChannel)) {
            loadChannelInfo();
            initHosts();
            initChannelTag();
            initTvChannelTag();
            reportChannelTag();
        }
    }
}
