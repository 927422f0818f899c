/*
 * Sets up the MS security SDK once per process and keeps it told about the device id, install id,
 * session id and collect mode. init picks a license (from the channel config, or the embedded key
 * plus a monitor event when the package or signing certificate is not allowlisted), registers a
 * device-registration listener, then on a background thread waits for device init, builds the
 * MSConfig and initializes the SDK. The report, setTeenagerMode, updateDeviceIds and setSessionId
 * methods share a lazily fetched MSManager for aid and do nothing while the SDK returns none. The
 * static deviceId is shared by the background task and the listener to decide whether "cold_start"
 * still needs reporting.
 */
package com.alvabex.android.common.businesslib.common.app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.bytedance.common.utility.DigestUtils;
import com.bytedance.common.utility.concurrent.ThreadPlus;
import com.bytedance.mobsec.metasec.ml.MSConfig;
import com.bytedance.mobsec.metasec.ml.MSManager;
import com.bytedance.mobsec.metasec.ml.MSManagerUtils;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.monitor.MonitorLogger;
import com.alvabex.android.common.businesslib.channel.ChannelConfig;
import com.alvabex.android.common.businesslib.legacy.webview.JsonUtils2;
import com.alvabex.jupiter.JupiterFlags;
import com.pluto.Pluto;
import com.ss.android.common.applog.AppLog;
import com.ss.android.deviceregister.DeviceRegisterManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class MetaSecHelper {
    /**
     * When JupiterFlags.lockCookieManager is set, only the first read holds the manager's lock,
     * and that read clears the flag. Every later call reads without locking.
     */
    private static String getCookie(CookieManager manager, String url) {
        if (JupiterFlags.lockCookieManager) {
            synchronized (manager) {
                String result = manager.getCookie(url);
                JupiterFlags.lockCookieManager = false;
                return result;
            }
        } else {
            return manager.getCookie(url);
        }
    }

    /**
     * Last device and install ids seen, written by the background init and by the registration
     * listener; while deviceId is null the listener treats the next valid id as a cold start.
     */
    static String deviceId;
    static String installId;
    /**
     * Evaluated once when the class loads, so BaseApplication must already exist before any member
     * of this class is touched.
     */
    final static String aid = String.valueOf(BaseApplication.getInst().getAid());
    /**
     * Set only inside the class lock on the worker thread, but init checks it without the lock, so
     * a second early init call still submits a task that then stops at the locked check.
     */
    static boolean initialized = false;

    /**
     * Default license kept when the channel config supplies none; init replaces it otherwise.
     */
    static String licenseKey = "luvKUb2hYH5vdetk3yjVt0r5YMJYZPEv3K9ssiaO3asVH/3z/RJQTg+Ssf8kHXLcF8ERMVP8aTJ8FLMaSgZwBnOl/9z7wmUGLleLHBtC5jsWuMJkiPf2wx/C32b03ovMN6mvsWxEQgQHWeiJyDTj9ho9pa7ew7Yzok6zrTZ3Dq0/Ck0fD5ov3m5JhhU3oKGIlMzElCDiRij3oUyFiDtbqJdVILib3NMQIfgBi9Doc+btdqGlbdnESQ6/8DrNVrGbfEHkWLX1kKIp7DXC3N+w87LkSAP6TEdVNCHNnaQ4TAGKnleSeuUPAcSrKeTbmtzHOsF5WAGPKiwuNNYjywmqtPXMz2R2bcVBOUiBcIBrmjwgbRBQHgvCgdTsHTx3j4ljjeXhqM4xT8NM/yeuy0jdqcmqNhQP0MuDAMpEXfdGnJhXvDY5qyKPOG/kzisSyYAynrQe9T5UuO/LXNcYev4nYoX/sF2AhiFE+Trgnr58CwTlkKV0IessfoEnBEZaxdZKiU2ijhuFA5qjx0fvWEHvANc59r+CW6Yv4mUQ2GribCH2QsCzvWx3nAROtbuJl1CnNDIWTDBQrnWDoJH2VIJ21SmrZOdqKVOHTLu6YKhcyH1gTFkxqRn6JKi/ZVaBlvUDFs6WXYbJqJ2O76es3xK6rn5obUdBfavb13JPzfOY0mBW2ic2LNIYvVFp+3ncsabA+OCfbjakoS8L5PfXKF/GtXrrIPdFsWjj24IsIldgrBe85HcjAcrS8W6RdtYHiZEYpPMMGBgSx6LEMt0pNvdOQ8jCSbvzOoE9pbDZBLYNGQ2pz4HOuJvT+Vr+cTsFJgRe8yi6jmOMtTcpsNJfOALTEK4OzzK874PmYKCwpmn+mDPuxKXALXsFhGsK682zRXUHeNsN8+5RuDg9TdSHtYLLwEBkF3Xn5QIs4SKgSW9xf5CJy0VnRYUGmWHyjQdAVcE0VFr05feyL4smMt4Ceinshqnu52BFWi9sae/r+pJoAIDRodbwUVYEyp+I78v8fB1xeA9FQU==";
    /**
     * Splits the cookie for the fixed URL on ";" and each item on "=", returning the first value
     * named session_id; for "a=1; session_id=xyz" it returns "xyz". Items whose value itself
     * contains "=" split into more than two parts and are skipped; no cookie, no match or any
     * Throwable gives null.
     */
    static String getSessionId() {
        String session_id = null;
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = getCookie(cookieManager,"http://session.example");
            if (!TextUtils.isEmpty(cookie)) {
                String[] cookies = cookie.trim().split(";");
                for (String item : cookies) {
                    if (!TextUtils.isEmpty(item)) {
                        String[] pairs = item.trim().split("=");
                        if ( pairs.length == 2 && "session_id".equals(pairs[0].trim())) {
                            session_id = pairs[1].trim();
                            break;
                        }
                    }
                }
            }
        } catch (Throwable e) {

        }
        return session_id;
    }

    public static void init() {
        if (initialized) {
            return;
        }

        // A channel-supplied license skips the signature check; otherwise a failed check only logs
        // a monitor event and initialization continues with the embedded key.
        if (!TextUtils.isEmpty(ChannelConfig.msSdkLicense)) {
            licenseKey = ChannelConfig.msSdkLicense;
        } else {
            if (!verifySignature()) {
                JSONObject jsonObject = new JSONObject();
                JsonUtils2.putSafe(jsonObject, "channel", BaseApplication.getInst().getChannel());
                MonitorLogger.monitorEvent("ms_sdk_license_error", jsonObject, null);
            }
        }

        // Registered before the task is submitted so id changes that happen while the worker waits
        // for device init are still caught.
        registerDeviceListener();

        ThreadPlus.submitRunnable(new Runnable() {
            @Override
            public void run() {
                // The lock plus flag lets only the first submitted task build and initialize the
                // SDK config.
                synchronized (MetaSecHelper.class) {
                    if (initialized) {
                        return;
                    }
                    initialized = true;
                }
                // Blocks only this worker thread; the code still allows for a null device id
                // afterwards.
                AppLog.tryWaitDeviceInit();

                MSConfig.Builder builder = new MSConfig.Builder(aid, licenseKey);
                deviceId = AppLog.getServerDeviceId();
                installId = AppLog.getInstallId();

                builder.setDeviceID(deviceId)
                        .setInstallID(installId)
                        .setSecssionID(getSessionId())
                        .setClientType(0)
                        .addAdvanceInfo("sl", "ls")
                        .addAdvanceInfo("kS1", "1");

                if (AppSettings.getInstance().disallowSecApiCrash.enable()) {
                    builder.addAdvanceInfo("kF1", "999");
                } else {
                    builder.addAdvanceInfo("kF1", "1");
                }
                builder.addAdvanceInfo("kC1", "999");

                MSConfig config = builder.build();
                MSManagerUtils.init(BaseApplication.getInst(), config);
                // Cold start is reported here only if the id was already known; otherwise the
                // listener reports it once a non-empty id arrives.
                if (deviceId != null) {
                    report("cold_start");
                }

                // Restores the persisted teenager mode after SDK init, because setTeenagerMode
                // does nothing until MSManagerUtils returns a manager.
                SharedPreferences preferences = Pluto.getSharedPreferences(BaseApplication.getInst(), "teenager_mode_config", Context.MODE_PRIVATE);
                if(preferences.getBoolean("is_in_teenager_mode", false)) {
                    setTeenagerMode(true);
                }
            }
        });
    }

    /**
     * Cached by the first update method that finds a manager; stays null and is retried on each
     * call until the SDK is initialized.
     */
    private static MSManager msManager;
    private static DeviceRegisterManager.OnDeviceConfigUpdateListener deviceConfigListener;
    private static List<String> getAllowedPackages() {
        return Arrays.asList(
                "com.alvabex.android.tv.wasu",
                "com.alvabex.android.tv.wasu.huawei",
                "com.alvabex.android.tv.bestv",
                "com.alvabex.android.tv.cibn",
                "com.alvabex.android.tv.bestv_FJYD"
        );
    }

    /**
     * Uppercase hex MD5 digests compared with the uppercased digest of the first signing
     * certificate.
     */
    private static List<String> getAllowedSignatures() {
        return Arrays.asList(
                "AEA615AB910015038F73C47E45D21466",
                "9F67959B9FC7AC609698DF22665E927E",
                "74135B9386F92CC0663A0DEE34A7DE63",
                "8DDB342F2DA5408402D7568AF21E29F9",
                "7ECC3AB3E43EFFE97D5531EC26E9FA0E",
                "A75080B0D6982B597FD4274343548D76"
        );
    }

    /**
     * Synchronized with the null check so repeated init calls register only one listener.
     */
    private static synchronized void registerDeviceListener() {
        if (deviceConfigListener != null) {
            return;
        }
        deviceConfigListener = new DeviceRegisterManager.OnDeviceConfigUpdateListener() {
            @Override
            public void onRemoteConfigUpdate(boolean updateSuccess, boolean localConfigChanged) {

            }

            @Override
            public void onDidLoadLocally(boolean local) {

            }

            @Override
            public void onDeviceRegistrationInfoChanged(String deviceId, String installId) {
                // Events without a device id are ignored, so they neither update the SDK nor count
                // as a cold start.
                if(TextUtils.isEmpty(deviceId)) {
                    return;
                }

                // Pushes the new ids to the SDK first, then reports a cold start only if no id was
                // recorded yet, and records the ids last so later changes skip the cold-start
                // report.
                updateDeviceIds(deviceId, installId);

                if (MetaSecHelper.deviceId == null) {
                    //首次启动上处理
                    report("cold_start");
                }
                MetaSecHelper.deviceId = deviceId;
                MetaSecHelper.installId = installId;
            }
        };
        DeviceRegisterManager.addOnDeviceConfigUpdateListener(deviceConfigListener);
    }

    /**
     * Returns true only when the package name is in the allowlist and the MD5 of the first signing
     * certificate matches an allowed digest. If getPackageInfo throws, packageName is already set,
     * so the package check still runs and the missing info then yields false.
     */
    private static boolean verifySignature() {
        String packageName = null;
        PackageInfo packageInfo = null;
        try {
            packageName = BaseApplication.getInst().getPackageName();
            packageInfo = BaseApplication.getInst().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (packageName != null) {
            if (!getAllowedPackages().contains(packageName)) {
                return false;
            }
        }
        if (packageInfo != null && packageInfo.signatures != null && packageInfo.signatures.length > 0) {
            String signature = DigestUtils.md5Hex(packageInfo.signatures[0].toByteArray());
            if (getAllowedSignatures().contains(signature.toUpperCase())) {
                return true;
            }
        }
        return false;
    }


    private static final AtomicInteger reportCounter = new AtomicInteger(0);

    /**
     * A null or empty key is sent as "" rather than skipped.
     */
    public static void report(String key) {
        if (msManager == null) {
            msManager = MSManagerUtils.get(aid);
        }

        if (msManager == null) {
            return;
        }

        if (!TextUtils.isEmpty(key)) {
            msManager.report(key);
        } else {
            msManager.report("");
        }
    }

    /**
     * Switches between two SDK collect modes, then reports "mode_change_N" where N counts calls in
     * this process from 1, so the first call reports "mode_change_1".
     */
    public static void setTeenagerMode(boolean enabled) {
        if (msManager == null) {
            msManager = MSManagerUtils.get(aid);
        }

        if (msManager == null) {
            return;
        }

        if (enabled) {
            msManager.setCollectMode(280);
        } else {
            msManager.setCollectMode(99999);
        }

        msManager.report("mode_change_" + reportCounter.addAndGet(1));
    }

    /**
     * Called by the listener; the SDK also gets a "did-iid-update" report after the ids change.
     */
    static void updateDeviceIds(String deviceId, String installId) {
        if (msManager == null) {
            msManager = MSManagerUtils.get(aid);
        }

        if (msManager == null) {
            return;
        }

        msManager.setDeviceID(deviceId);
        msManager.setInstallID(installId);
        msManager.report("did-iid-update");
    }

    /**
     * Pushes the session id and reports "login"; ignored until the SDK is initialized.
     */
    public static void setSessionId(String sessionId) {
        if (msManager == null) {
            msManager = MSManagerUtils.get(aid);
        }
        if (msManager == null) {
            return;
        }
        msManager.setSessionID(sessionId);
        msManager.report("login");
    }
}
