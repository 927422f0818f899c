/*
 * Application base class that records its identity values (app name, SDK app id, feedback key,
 * aid) in the constructor, publishes itself through a static instance, and answers AppContext
 * queries from those fields. attachBaseContext and onCreate each open a launch-trace span and then
 * call a hook that subclasses override. The onCreate hook runs before super.onCreate and may
 * switch off class verification. The device id is read lazily from TelephonyManager, gated by a
 * risk check and throttled through a shared cache timestamp. Channel, release build and update
 * version code each have their own override source.
 */
package com.alvabex.android.common.businesslib.common.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.mira.oat.Dex2OatHelper;
import com.bytedance.mira.plugin.Plugin;
import com.bytedance.mira.plugin.PluginManager;
import com.bytedance.module.container.c;
import com.bytedance.module.container.creator.Creator;
import com.bytedance.vm.ArtVerifier;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.misc.ChannelInfo2;
import com.alvabex.android.common.businesslib.common.misc.SettingsStore;
import com.alvabex.android.common.businesslib.common.monitor.LaunchTraceUtils;
import com.alvabex.android.tv.application.TvApplicationDelegate;
import com.alvabex.android.tv.hook.GrRiskGuard;
import com.alvabex.android.tv.hook.TelephonyInfoCache;
import com.ss.android.common.AppContext;
import com.ss.android.common.util.ToolUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseApplication extends Application implements c, AppContext {
    public static final String SDK_APP_ID = "YOUR_SDK_APP_ID";

    /**
     * Static cache for getDeviceId_2. Null means it has not been queried yet; it becomes "" after
     * a failed query, so that failure is not retried.
     */
    protected static String mIMEIId;

    /**
     * Set in the constructor, so getInst returns this instance even before attachBaseContext; it
     * is null until an instance is constructed.
     */
    protected static BaseApplication sApp;

    protected final String mAppName;

    /**
     * Stays "local" until setChannel receives a non-empty value.
     */
    protected String mChannel = "local";

    protected final String mSdkAppId;

    protected final String mFeedbackKey;

    protected final int mAid;

    /**
     * The version fields start at -1 (or "" for the name) until something assigns them; the
     * getters return them as they are.
     */
    protected int mVersionCode = -1;

    protected int mUpdateVersionCode = -1;

    protected int mManifestVersionCode = -1;

    protected String mManifestVersion = "";

    protected boolean mIsMainProcess;

    protected String mProcessName;

    protected String mVersionName;

    protected boolean isUrgentProcess;

    protected boolean isUrgentMode;

    private String mReleaseBuild = "";

    public static BaseApplication getInst() {
        return sApp;
    }

    /**
     * startTrace runs here, before the attach and create spans, so the trace covers the whole
     * startup from construction on.
     */
    protected BaseApplication(String appName, String sdkAppId, String feedbackKey, int aid) {
        sApp = this;
        LaunchTraceUtils.startTrace();
        mAppName = appName;
        mSdkAppId = sdkAppId;
        mFeedbackKey = feedbackKey;
        mAid = aid;
    }

    @Override
    public void attachBaseContext(Context base) {
        LaunchTraceUtils.startSpan("START_UP", "App.attach");
        super.attachBaseContext(base);
        AbsApplication_attachBaseContext();
    }

    @Override
    public void onCreate() {
        LaunchTraceUtils.startSpan("START_UP", "App.onCreate");
        // The hook runs before super.onCreate, so any class-verification change happens before the
        // framework's onCreate work.
        AbsApplication_onCreate();
        super.onCreate();
    }

    protected void AbsApplication_attachBaseContext() {
    }

    protected void AbsApplication_onCreate() {
        tryDisableClassVerify();
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                               SQLiteDatabase.CursorFactory factory) {
        if (Logger.debug()) {
            Logger.d("AdService", "openOrCreateDatabase name = " + name);
        }
        // Only in a process whose name ends in ":ad" and below API 19 is the name prefixed, so
        // "x.db" opens as "ad_x.db" and stays apart from the main process's file of the same name.
        // An empty process name or database name passes through unchanged.
        String curProcessName = ToolUtils.getCurProcessName(this);
        if (!StringUtils.isEmpty(curProcessName) && !StringUtils.isEmpty(name) && curProcessName.endsWith(":ad") && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            name = "ad_" + name;
            if (Logger.debug()) {
                Logger.d("AdService", "openOrCreateDatabase new name = " + name);
            }
        }
        return super.openOrCreateDatabase(name, mode, factory);
    }

    @Override
    public List<Creator<?>> getModuleProviders() {
        return new ArrayList<>();
    }

    @Override
    public List<Creator<?>> getModuleServices() {
        // Returns null, not an empty list as getModuleProviders does, so callers must handle null
        // here.
        return null;
    }

    /**
     * These entry-point getters return null unless a subclass overrides them.
     */
    public Class<?> getLaunchClass() {
        return null;
    }

    public Intent getEntranceIntent(Context context) {
        return null;
    }

    public Class getAdsAppActivity() {
        return null;
    }

    public Class getMainClass() {
        return null;
    }

    @Override
    public String getStringAppName() {
        // Looks up a string resource by a fixed numeric id, so the text follows the current
        // locale.
        return getResources().getString(2131361793);
    }

    @Override
    public String getAppName() {
        return mAppName;
    }

    @Override
    public String getVersion() {
        return mVersionName;
    }

    @Override
    public String getFeedbackAppKey() {
        return mFeedbackKey;
    }

    @Override
    public String getChannel() {
        return mChannel;
    }

    @Override
    public String getTweakedChannel() {
        // The tweaked channel is the same value as getChannel.
        return mChannel;
    }

    @Override
    public int getVersionCode() {
        return mVersionCode;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Context getApplicationContext() {
        // Returns this subclass instead of the base context's application, so casts to
        // BaseApplication succeed.
        return this;
    }

    @Deprecated
    @Override
    public String getDeviceId_2() {
        // Queried only while the cache is null. If initIMEI leaves it null (no telephony service,
        // a failed risk check or a thrown error), it is set to "" and later calls return ""
        // without querying again.
        if (mIMEIId == null) {
            initIMEI();
            if (mIMEIId == null) {
                mIMEIId = "";
            }
        }
        return mIMEIId;
    }

    @Override
    public int getUpdateVersionCode() {
        // While the named plugin exists and is active, its version code wins; otherwise the host's
        // value is used. getOriginUpdateVersionCode always returns the host's value.
        Plugin plugin = PluginManager.getInstance().getPlugin("com.xsg.tv.plugin");
        if (plugin != null && plugin.isActive()) {
            return plugin.mVersionCode;
        }
        return mUpdateVersionCode;
    }

    public int getOriginUpdateVersionCode() {
        return mUpdateVersionCode;
    }

    @Override
    public int getManifestVersionCode() {
        return mManifestVersionCode;
    }

    @Override
    public String getManifestVersion() {
        return mManifestVersion;
    }

    @Override
    public int getAid() {
        return mAid;
    }

    @Override
    public String getAbVersion() {
        // Only the AB version comes from settings; the other AB getters return fixed "" or 0.
        return AppSettings.getInstance().abVersion.get();
    }

    @Override
    public String getAbClient() {
        return "";
    }

    @Override
    public String getAbFeature() {
        return "";
    }

    @Override
    public String getAbGroup() {
        return "";
    }

    @Override
    public long getAbFlag() {
        return 0;
    }

    @Override
    public void startActivity(Intent intent) {
        // Starting an activity from an application context needs FLAG_ACTIVITY_NEW_TASK, so the
        // flag is added to the caller's own intent when it is missing.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        super.startActivity(intent);
    }

    public String getReleaseBuild() {
        // Loaded lazily. An empty stored value leaves the field empty, so the store is read again
        // on every call.
        if (TextUtils.isEmpty(mReleaseBuild)) {
            mReleaseBuild = ChannelInfo2.getInstance(this).getString("release_build", "");
        }
        return mReleaseBuild;
    }

    public void setChannel(final String channel) {
        // Empty input is ignored and the old channel is kept. A non-empty test channel in
        // SettingsStore overrides the argument: setChannel("A") with a stored test value "B"
        // leaves mChannel as "B".
        if (TextUtils.isEmpty(channel)) {
            return;
        }
        mChannel = channel;
        String test = SettingsStore.getInstance().getString("enter_iptv_test_channel", "");
        if (!TextUtils.isEmpty(test)) {
            mChannel = test;
        }
    }

    public boolean isMainProcess() {
        return mIsMainProcess;
    }

    public boolean isUrgent() {
        // True if either urgent flag is set.
        return isUrgentMode || isUrgentProcess;
    }

    public void initIMEI() {
        // Any Throwable, such as a missing-permission SecurityException, is swallowed and leaves
        // mIMEIId unchanged.
        try {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                mIMEIId = getDeviceIdThrottled(tm);
            }
        } catch (Throwable t) {
        }
    }

    // Returns the cached device id, queried again at most once per IPC interval
    private static String getDeviceIdThrottled(TelephonyManager tm) {

        // When the risk check fails, the risk is reported and null is returned without touching
        // the cache, so getDeviceId_2 ends up storing "".
        if (!GrRiskGuard.isRiskFree()) {
            GrRiskGuard.reportRisk();
            return null;
        }
        long ts = System.currentTimeMillis();
        // tm.getDeviceId() is called only when more than IPC_INTERVAL ms have passed since the
        // stored timestamp; inside that window the value cached in TelephonyInfoCache.simOperator
        // is returned. That field holds the device id here.
        if (ts - TelephonyInfoCache.simOperatorTime > TvApplicationDelegate.IPC_INTERVAL) {
            TelephonyInfoCache.simOperator = tm.getDeviceId();
            TelephonyInfoCache.simOperatorTime = ts;
        }
        return TelephonyInfoCache.simOperator;
    }

    private void tryDisableClassVerify() {
        // Runs only in the main process and only when jatoNonVerifyEnable is off.
        if (!mIsMainProcess) {
            return;
        }
        if (AppSettings.getInstance().jatoNonVerifyEnable.enable()) {
            return;
        }
        // Below API 21 the Dalvik path is used. From API 21 on, the ART path runs only when
        // Dex2OatHelper accepts this SDK level, and each path needs its own settings flag.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (AppSettings.getInstance().disableClassVerifyEnabled.enable()) {
                ArtVerifier.disableDalvikVerification();
            }
        } else if (Dex2OatHelper.isOatRightVersion(Build.VERSION.SDK_INT)) {
            if (AppSettings.getInstance().disableArtClassVerifyEnabled.enable()) {
                ArtVerifier.initArt(this);
                ArtVerifier.setArtVerificationEnabled(false);
            }
        }
    }

    private static final String PACKAGE_NAME = "com.xsg.tv.plugin";
}
