/*
 * Gates privacy-sensitive platform calls (device identifiers, accounts, location, camera, audio,
 * Wi-Fi, Bluetooth, clipboard, alarms, package lists) behind the user's consent to the privacy
 * agreement. Each public wrapper takes the receiver object as its first parameter, asks
 * isPrivacyOk(), and on success returns whatever Sedna.invokeOriginal() gives back, cast to the
 * wrapper's return type. Without consent most wrappers call uploadException() and return a neutral
 * value such as null, false, -1, an "off" state or an empty result. uploadException() toasts and
 * throws on local-test channels and reports through ExceptionMonitor elsewhere. Consent is cached
 * in a static flag once granted, and the process name is cached once resolved.
 */
package com.alvabex.android.tv.hook;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.media.MediaSyncEvent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;
import android.webkit.SslErrorHandler;

import com.bytedance.article.common.monitor.stack.ExceptionMonitor;
import com.bytedance.common.utility.StringUtils;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.commonbase.ActivityTracker;
import com.alvabex.android.common.uilibrary.toast.ToastUtils2;
import com.alvabex.hostcommon.proxy.utils.LaunchUtils;
import com.pluto.Pluto;
import com.sedna.Sedna;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Needed because the Object returned by Sedna.invokeOriginal() is cast to generic types such as
 * List<PackageInfo>, which the compiler cannot check.
 */
@SuppressWarnings("unchecked")
public class PrivacyApiHookHelper {

    public static long mGetLastAllCellInfoTime = 0;
    public static List<CellInfo> mLastAllCellInfo = null;

    /**
     * Cache for getCurrentProcessName(); TextUtils.isEmpty treats both "" and null as unresolved,
     * so a failed lookup is retried on the next call.
     */
    private static String currentProcessName = "";

    /**
     * Entries are matched as substrings against stack text from buildStack();
     * StackTraceElement.toString() starts with "class.method", so an entry matches any frame of
     * that method whatever its file and line.
     */
    private static final String[] WHITE_LIST = new String[]{"com.ttnet.org.chromium.net.AndroidNetworkLibrary.getSSID",
            "com.ss.android.deviceregister.DeviceRegisterManager.isNewUserMode"};

    /**
     * Read from AppSettings on every call; nothing here caches the result.
     */
    public static int IPC_INTERVAL() {
        // This returns 3000 when qualityIpcOpt is enabled and 0 otherwise.
        return AppSettings.getInstance().qualityIpcOpt.enable() ? 3000 : 0;
    }

    /**
     * Called by the wrappers when a gated call happens before consent; it reports the call site
     * unless that site is whitelisted.
     */
    public static void uploadException() {
        // Created here so its stack trace holds the wrapper and every caller above it, which is
        // what the whitelist check and the report inspect.
        RuntimeException exception = new RuntimeException("GR 风险，请高优解决");
        String stack = buildStack(exception);
        // A whitelisted caller is neither toasted nor reported.
        if (isInWhiteList(stack)) {
            return;
        }
        if (isLocalTest()) {
            // The gated call can arrive on any thread, so the toast is posted to the main looper
            // instead of being shown directly.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils2.showToast(BaseApplication.getInst(), "GR 风险，请高优解决", 1);
                }
            });
            Activity top = ActivityTracker.getTopActivity();
            // Throws into the caller of the gated API, so local-test builds crash at the offending
            // call; a null top activity also throws, and the only exception is a top activity
            // whose simple class name is CrashPreviewActivity.
            if (top == null || !"CrashPreviewActivity".equals(top.getClass().getSimpleName())) {
                throw new RuntimeException("GR 风险，请高优解决", exception);
            }
        } else {
            // On every other channel nothing is thrown; the wrapper goes on to return its neutral
            // value.
            ExceptionMonitor.ensureNotReachHere(exception);
        }
    }

    /**
     * Joins every frame with a trailing newline; an empty trace yields "", which isInWhiteList()
     * treats as no match.
     */
    public static String buildStack(Exception exception) {
        StringBuilder builder = new StringBuilder();
        StackTraceElement[] stacks = exception.getStackTrace();
        for (int i = 0; i < stacks.length; i++) {
            builder.append(stacks[i].toString());
            builder.append("\n");
        }
        return builder.toString();
    }

    /**
     * Set only to true and never reset, so once consent is seen, later checks skip the preference
     * reads for the rest of the process.
     */
    private static boolean sIsPrivacyOk = false;

    /**
     * Result is true when the flag is cached, when a local-test channel finds a whitelisted frame
     * in the current stack, or when getPrivacyIsOK() says so.
     */
    public static boolean isPrivacyOk() {
        if (sIsPrivacyOk) {
            return true;
        } else {
            // 本地测试渠道下，白名单内的调用当做隐私协议已同意
            if (isLocalTest() && isInWhiteList(buildStack(new RuntimeException()))) {
                return true;
            }
            // The whitelist pass above is not cached, so a whitelisted caller does not grant
            // consent to the rest of the app.
            boolean privacyIsOK = getPrivacyIsOK();
            if (privacyIsOK) {
                sIsPrivacyOk = true;
            }
            return privacyIsOK;
        }
    }

    /**
     * Only a first launch by a new user needs stored consent; everyone else counts as consented.
     */
    private static boolean getPrivacyIsOK() {
        try {
            boolean isNewUserFirstLaunch = LaunchUtils.isNewUserFirstLaunch();
            //新用户有隐私协议
            //老用户跳过隐私协议
            if (isNewUserFirstLaunch) {// 检测是已经同意（新or老）
                // Consent can be found in either of two preference files under the same key
                // "agreement_confirm"; either one being true is enough, and a missing key reads as
                // false.
                boolean agreeNewVersion = Pluto.getSharedPreferences(BaseApplication.getInst(), "user_privacy_dialog", 0).getBoolean("agreement_confirm", false);
                return agreeNewVersion || Pluto.getSharedPreferences(BaseApplication.getInst(), "default_settings", 0).getBoolean("agreement_confirm", false);
            } else {
                return true;
            }
        } catch (Throwable ignored) {

        }
        // Reached only when LaunchUtils or the preference reads throw, so any failure counts as
        // consent.
        return true;
    }

    /**
     * getChannelName() returns "" when the lookup fails, so a failure is treated as not local
     * test.
     */
    private static boolean isLocalTest() {
        String channelName = getChannelName();
        return channelName != null && channelName.contains("local_test");
    }

    private static boolean isInWhiteList(String stack) {
        if (StringUtils.isEmpty(stack)) {
            return false;
        }
        for (String name : WHITE_LIST) {
            if (stack.contains(name)) {
                return true;
            }
        }
        return false;
    }

    private static String getChannelName() {
        try {
            return BaseApplication.getInst().getChannel();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * First of the gated wrappers; returning "" instead of null spares callers a null check on the
     * denied path.
     */
    public static String getStringSystem(ContentResolver cr, String name) {
        if (!isPrivacyOk()) {
            uploadException();
            return "";
        }
        return (String) Sedna.invokeOriginal();
    }

    public static String getString(ContentResolver cr, String name) {
        if (!isPrivacyOk()) {
            uploadException();
            return "";
        }
        return (String) Sedna.invokeOriginal();
    }

    /**
     * Denied callers get null, the same value the platform returns when no fix is known.
     */
    public static Location getLastKnownLocation(LocationManager locationManager, String provider) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (Location) Sedna.invokeOriginal();
    }

    public static String getCountry(Locale locale) {
        if (!isPrivacyOk()) {
            uploadException();
            return "";
        }
        return (String) Sedna.invokeOriginal();
    }

    public static List<ActivityManager.RecentTaskInfo> getRecentTasks(
            ActivityManager am, int maxNum, int flags) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (List<ActivityManager.RecentTaskInfo>) Sedna.invokeOriginal();
    }

    /**
     * Before consent this returns a one-entry list describing only the current process and, unlike
     * most wrappers, does not call uploadException().
     */
    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(
            ActivityManager am) {
        if (!isPrivacyOk()) {
            // 返回一个只有自己进程的运行的信息
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            info.processName = getCurrentProcessName(BaseApplication.getInst());
            info.pid = android.os.Process.myPid();
            ArrayList<ActivityManager.RunningAppProcessInfo> objects = new ArrayList<>();
            objects.add(info);
            return objects;
        }
        return (List<ActivityManager.RunningAppProcessInfo>) Sedna.invokeOriginal();
    }

    // 与 getRunningAppProcesses 相同的隐私检查，但直接调用系统接口
    private static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcessesChecked(
            ActivityManager am) {
        // Used only by getCurrentProcessNameByActivityManager(); the denied entry keeps
        // processName null because filling it through getCurrentProcessName() would re-enter the
        // lookup chain that led here.
        if (!isPrivacyOk()) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            info.processName = null;
            info.pid = android.os.Process.myPid();
            ArrayList<ActivityManager.RunningAppProcessInfo> objects = new ArrayList<>();
            objects.add(info);
            return objects;
        }
        // Calls the ActivityManager method directly instead of Sedna.invokeOriginal(), since this
        // method is called from plain code rather than as a wrapper.
        return am.getRunningAppProcesses();
    }

    /**
     * Tries four sources in order and stops at the first non-empty name; each attempt overwrites
     * the cache, so a later failure can leave it null.
     */
    public static String getCurrentProcessName(Context context) {
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }

        currentProcessName = getCurrentProcessNameByApplication();
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }

        currentProcessName = getCurrentProcessNameByActivityThread();
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }

        currentProcessName = getCurProcessNameFromProc();
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }
        currentProcessName = getCurrentProcessNameByActivityManager(context);
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }

        // Every source failed; the result is null or "" and nothing is cached for next time.
        return currentProcessName;
    }

    private static String getCurrentProcessNameByApplication() {
        // Application.getProcessName() exists only from API 28 (P), so older devices fall through
        // to the next source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try{
                return Application.getProcessName();
            } catch (Exception e){
                return null;
            }
        }
        return null;
    }

    private static String getCurrentProcessNameByActivityThread() {
        String processName = null;
        try {
            // Loads ActivityThread without initializing it and calls its static
            // currentProcessName() with a null receiver; any failure, or a non-String result,
            // leaves null.
            Method method = Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader())
                    .getDeclaredMethod("currentProcessName", new Class[0]);
            method.setAccessible(true);
            Object result = method.invoke(null, new Object[0]);
            if (result instanceof String) {
                processName = (String) result;
            }
        } catch (Throwable ignored) {
        }
        return processName;
    }

    private static String getCurProcessNameFromProc() {
        BufferedReader reader = null;
        try {
            // ISO-8859-1 maps each byte to one char, so the bytes of the process name come through
            // unchanged.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + android.os.Process.myPid() + "/cmdline"), "iso-8859-1"));
            int c;
            StringBuilder processName = new StringBuilder();
            // Stops at end of stream (-1) or at the first NUL (0); cmdline separates arguments
            // with NULs, so "app:remote\0arg" yields "app:remote".
            while ((c = reader.read()) > 0) {
                processName.append((char) c);
            }
            return processName.toString();
        } catch (Throwable ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }
    /**
     * Last resort: scans the running process list for an entry whose pid matches this process.
     */
    private static String getCurrentProcessNameByActivityManager(Context context) {
        if (context == null) {
            return null;
        }
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager != null) {
            // Before consent the list holds only an entry with a null name, so this source yields
            // null.
            List<ActivityManager.RunningAppProcessInfo> runningAppProcess = getRunningAppProcessesChecked(mActivityManager);
            if (runningAppProcess != null) {
                for (ActivityManager.RunningAppProcessInfo it : runningAppProcess) {
                    if (it.pid == pid) {
                        return it.processName;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Denied callers get null rather than an empty array and must check for it.
     */
    public static Account[] getAccounts(AccountManager accountManager) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (Account[]) Sedna.invokeOriginal();
    }

    public static Account[] getAccountsByType(AccountManager accountManager, String type) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (Account[]) Sedna.invokeOriginal();
    }

    public static AccountManagerFuture<Account[]> getAccountsByTypeAndFeatures(AccountManager accountManager, String type, String[] features, AccountManagerCallback<Account[]> callback, Handler handler) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (AccountManagerFuture<Account[]>) Sedna.invokeOriginal();
    }

    /**
     * Void wrappers simply return without consent, so the original call never runs.
     */
    public static void startRecording(AudioRecord audioRecord) {
        if (!isPrivacyOk()) {
            uploadException();
            return;
        }
        Sedna.invokeOriginal();
    }

    public static void startRecording(AudioRecord audioRecord, MediaSyncEvent syncEvent) {
        if (!isPrivacyOk()) {
            uploadException();
            return;
        }
        Sedna.invokeOriginal();
    }

    /**
     * Denied callers get null rather than a Camera and must check for it before use.
     */
    public static Camera open() {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (Camera) Sedna.invokeOriginal();
    }

    public static Camera open(int cameraId) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (Camera) Sedna.invokeOriginal();
    }

    /**
     * Every telephony identifier wrapper below returns null before consent.
     */
    public static String getDeviceId(TelephonyManager telephonyManager, int slotId) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (String) Sedna.invokeOriginal();
    }

    public static String getImei(TelephonyManager telephonyManager) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (String) Sedna.invokeOriginal();
    }

    public static String getImei(TelephonyManager tm, int slotIndex) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (String) Sedna.invokeOriginal();
    }

    public static String getMeid(TelephonyManager telephonyManager) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (String) Sedna.invokeOriginal();
    }

    public static String getMeid(TelephonyManager tm, int slotIndex) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (String) Sedna.invokeOriginal();
    }

    public static String getSubscriberId(TelephonyManager telephonyManager) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (String) Sedna.invokeOriginal();
    }

    public static String getLine1Number(TelephonyManager telephonyManager) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (String) Sedna.invokeOriginal();
    }

    public static String getSimSerialNumber(TelephonyManager telephonyManager) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (String) Sedna.invokeOriginal();
    }

    public static AccountManagerFuture<Bundle> addAccount(AccountManager accountManager, String accountType, String authTokenType, String[] requiredFeatures, Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (AccountManagerFuture<Bundle>) Sedna.invokeOriginal();
    }

    /**
     * Before consent the account is not added and false is returned.
     */
    public static boolean addAccountExplicitly(AccountManager am, Account account, String password, Bundle extras) {
        if (!isPrivacyOk()) {
            uploadException();
            return false;
        }
        return (boolean) Sedna.invokeOriginal();
    }

    public static boolean addAccountExplicitly(AccountManager am, Account account, String password, Bundle extras, Map<String, Integer> visibility) {
        if (!isPrivacyOk()) {
            uploadException();
            return false;
        }
        return (boolean) Sedna.invokeOriginal();
    }

    /**
     * Before consent the address reads as -1 rather than a real value.
     */
    public static int getIpAddress(WifiInfo wifiInfo) {
        if (!isPrivacyOk()) {
            uploadException();
            return -1;
        }
        return (int) Sedna.invokeOriginal();
    }

    /**
     * Returns null before consent, so callers that build a MAC string from the array must check
     * for null first.
     */
    public static byte[] getHardwareAddress(NetworkInterface networkInterface) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (byte[]) Sedna.invokeOriginal();
    }

    public static String getBSSID(WifiInfo info) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (String) Sedna.invokeOriginal();
    }

    public static WifiInfo getConnectionInfo(WifiManager wifiManager) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (WifiInfo) Sedna.invokeOriginal();
    }

    public static String getAddress(BluetoothDevice bluetoothDevice) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (String) Sedna.invokeOriginal();
    }

    public static String getAddress(BluetoothAdapter adapter) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (String) Sedna.invokeOriginal();
    }

    public static String getHostAddress(Inet4Address address) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (String) Sedna.invokeOriginal();
    }

    /**
     * Without consent no alarm is scheduled, for this and both set() overloads.
     */
    public static void setRepeating(AlarmManager alarmManager, int type, long triggerAtMillis, long intervalMillis, PendingIntent pi) {
        if (!isPrivacyOk()) {
            uploadException();
            return;
        }
        Sedna.invokeOriginal();
    }

    public static void set(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent pi) {
        if (!isPrivacyOk()) {
            uploadException();
            return;
        }
        Sedna.invokeOriginal();
    }

    public static void set(AlarmManager alarmManager, int type, long triggerAtMillis, String tag, AlarmManager.OnAlarmListener listener, Handler targetHandler) {
        if (!isPrivacyOk()) {
            uploadException();
            return;
        }
        Sedna.invokeOriginal();
    }

    /**
     * Writing to the clipboard is gated and reported like the read-style calls.
     */
    public static void setPrimaryClip(ClipboardManager clipboardManager, ClipData clip) {
        if (!isPrivacyOk()) {
            uploadException();
            return;
        }
        Sedna.invokeOriginal();
    }

    /**
     * Reading the clipboard before consent returns null without calling uploadException(), so it
     * is neither toasted, thrown nor reported.
     */
    public static ClipData getPrimaryClip(ClipboardManager clipboardManager) {
        if (!isPrivacyOk()) {
            return null;
        }
        return (ClipData) Sedna.invokeOriginal();
    }

    /**
     * Without consent the original call is skipped and the method just returns.
     */
    public static void proceed(SslErrorHandler sslErrorHandler) {
        if (!isPrivacyOk()) {
            uploadException();
            return;
        }
        Sedna.invokeOriginal();
    }

    /**
     * Before consent this returns an empty enumeration instead of null, so callers' while loops
     * end at once.
     */
    public static Enumeration<NetworkInterface> getNetworkInterfaces() {
        if (!isPrivacyOk()) {
            uploadException();
            // 返回空实现
            return new EmptyNetworkInterfaceEnumeration();
        }
        return (Enumeration) Sedna.invokeOriginal();
    }

    /**
     * hasMoreElements() is always false, so a loop that checks it first never reaches
     * nextElement().
     */
    public static class EmptyNetworkInterfaceEnumeration implements Enumeration {

        @Override
        public Object nextElement() {
            return nextNetworkInterface();
        }

        public NetworkInterface nextNetworkInterface() {
            return null;
        }

        @Override
        public boolean hasMoreElements() {
            return false;
        }
    }

    /**
     * Denied callers get null rather than an empty list.
     */
    public static List<ScanResult> getScanResults(WifiManager wifiManager) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (List<ScanResult>) Sedna.invokeOriginal();
    }

    public static List<AccessibilityServiceInfo> getInstalledAccessibilityServiceList(AccessibilityManager accessibilityManager) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (List<AccessibilityServiceInfo>) Sedna.invokeOriginal();
    }

    public static List<AccessibilityServiceInfo> getEnabledAccessibilityServiceList(AccessibilityManager accessibilityManager, int feedbackType) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (List<AccessibilityServiceInfo>) Sedna.invokeOriginal();
    }

    /**
     * Denied callers get null rather than an empty list.
     */
    public static List<PackageInfo> getInstalledPackages(PackageManager pm, int flags) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (List<PackageInfo>) Sedna.invokeOriginal();
    }

    /**
     * Without consent no update is requested, so the listener or PendingIntent is never fired; the
     * same holds for the three overloads below.
     */
    public static void requestSingleUpdate(LocationManager locationManager, String provider, LocationListener listener, Looper looper) {
        if (!isPrivacyOk()) {
            uploadException();
            return;
        }
        Sedna.invokeOriginal();
    }

    public static void requestSingleUpdate(LocationManager locationManager, Criteria criteria, LocationListener listener, Looper looper) {
        if (!isPrivacyOk()) {
            uploadException();
            return;
        }
        Sedna.invokeOriginal();
    }

    public static void requestSingleUpdate(LocationManager locationManager, String provider, PendingIntent pi) {
        if (!isPrivacyOk()) {
            uploadException();
            return;
        }
        Sedna.invokeOriginal();
    }

    public static void requestSingleUpdate(LocationManager locationManager, Criteria criteria, PendingIntent pi) {
        if (!isPrivacyOk()) {
            uploadException();
            return;
        }
        Sedna.invokeOriginal();
    }

    public static SubscriptionInfo getActiveSubscriptionInfo(SubscriptionManager sm,
                                                             int subId) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (SubscriptionInfo) Sedna.invokeOriginal();
    }

    public static String getVoiceMailNumber(TelephonyManager tm) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (String) Sedna.invokeOriginal();
    }

    public static boolean isEnabled(BluetoothAdapter bluetoothAdapter) {
        if (!isPrivacyOk()) {
            uploadException();
            return false;
        }
        return (boolean) Sedna.invokeOriginal();
    }

    /**
     * Before consent the adapter reports STATE_OFF, which matches what isEnabled() returns on the
     * same path.
     */
    public static int getState(BluetoothAdapter bluetoothAdapter) {
        if (!isPrivacyOk()) {
            uploadException();
            return BluetoothAdapter.STATE_OFF;
        }
        return (int) Sedna.invokeOriginal();
    }

    public static Set<BluetoothDevice> getBondedDevices(BluetoothAdapter bluetoothAdapter) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (Set<BluetoothDevice>) Sedna.invokeOriginal();
    }

    /**
     * Before consent every profile reads as STATE_DISCONNECTED.
     */
    public static int getProfileConnectionState(BluetoothAdapter bluetoothAdapter, int profile) {
        if (!isPrivacyOk()) {
            uploadException();
            return BluetoothProfile.STATE_DISCONNECTED;
        }
        return (int) Sedna.invokeOriginal();
    }

    /**
     * Returning false without consent is the platform's failure value for starting a scan.
     */
    public static boolean startLeScan(BluetoothAdapter bluetoothAdapter,
                                      UUID[] services,
                                      BluetoothAdapter.LeScanCallback callback) {
        if (!isPrivacyOk()) {
            uploadException();
            return false;
        }
        return (boolean) Sedna.invokeOriginal();
    }

    public static boolean startLeScan(BluetoothAdapter bluetoothAdapter,
                                      BluetoothAdapter.LeScanCallback callback) {
        if (!isPrivacyOk()) {
            uploadException();
            return false;
        }
        return (boolean) Sedna.invokeOriginal();
    }

    public static void stopLeScan(BluetoothAdapter bluetoothAdapter,
                                  BluetoothAdapter.LeScanCallback callback) {
        if (!isPrivacyOk()) {
            uploadException();
            return;
        }
        Sedna.invokeOriginal();
    }

    public static String getName(BluetoothDevice device) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (String) Sedna.invokeOriginal();
    }

    public static BluetoothClass getBluetoothClass(BluetoothDevice device) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (BluetoothClass) Sedna.invokeOriginal();
    }

    /**
     * Denied callers get null rather than an empty list.
     */
    public static List<ApplicationInfo> getInstalledApplications(PackageManager pm, int flags) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (List<ApplicationInfo>) Sedna.invokeOriginal();
    }

    public static DhcpInfo getDhcpInfo(WifiManager wm) {
        if (!isPrivacyOk()) {
            uploadException();
            return null;
        }
        return (DhcpInfo) Sedna.invokeOriginal();
    }

    /**
     * Packages whose lookup is gated before consent; lookups of any other package go straight
     * through.
     */
    public static List<String> blackPackage = Arrays.asList(
            "com.daimajia.gold",
            "com.huawei.hwid",
            "projekt.substratum"
    );

    public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags) {
        // Both conditions must hold, so after consent, or for a package outside blackPackage, the
        // original call runs with no report.
        if (!isPrivacyOk() && blackPackage.contains(packageName)) {
            uploadException();
            return null;
        }
        return (PackageInfo) Sedna.invokeOriginal();
    }
}
