/*
 * A background Service that also acts as the AppContext AppLog reads app identity from, and then
 * loads the lelink plugin and starts its server. onCreate runs TTNet setup, version and channel
 * filling, AppLog startup and checkLelink on a worker thread. checkLelink writes the app logo as a
 * PNG and reaches the plugin's LelinkHelper by reflection. It then registers a proxy listener that
 * turns cast callbacks into analytics events, and starts the server. If the plugin does not load,
 * the service stops and its process is killed; any thrown error is reported as a load-failure
 * event.
 */
package com.alvabex.android.common.businesslib.common.app;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.NetworkClient;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.android.ManifestData;
import com.bytedance.common.utility.concurrent.ThreadPlus;
import com.bytedance.frameworks.baselib.network.http.NetworkParams;
import com.bytedance.frameworks.baselib.network.http.ok3.impl.OkHttp3Builder;
import com.bytedance.mira.Mira;
import com.bytedance.ttnet.TTNetInit;
import com.bytedance.ttnet.config.AppConfig;
import com.bytedance.ttnet.http.HttpRequestInfo;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.client.XGNetworkClient;
import com.alvabex.android.common.businesslib.common.misc.ChannelInfo2;
import com.alvabex.android.common.businesslib.common.misc.SettingsStore;
import com.alvabex.android.common.businesslib.common.network.TTNetDependImpl;
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;
import com.alvabex.android.tv.hook.ClassLoaderHelper;
import com.ss.android.common.AppContext;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.applog.NetUtil;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.TeaConfig;
import com.ss.android.common.applog.TeaConfigBuilder;
import com.ss.android.common.applog.UrlConfig;
import com.ss.android.common.lib.AppLogNewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LelinkCheck extends Service implements AppContext {

    private final static String TAG = "LelinkCheck";

    /**
     * Passed as is to OkHttp3Builder.disableFramedTransport in initTTNet.
     */
    private static final int FRAMED_NO_ALL = 0x00000003;

    private final static String KEY_OPEN_URL = "open_url";
    private final static String XIGUA_PACKAGE_NAME = "com.alvabex.android.tv.wasu";
    private final static String XIGUA_ACTIVITY_NAME = "com.alvabex.android.business.tvbase.base.app.schema.AdsAppActivity";

    /**
     * Maps a cast key from onCastStart to its start time in ms, so onCastEnd can compute how long
     * the cast lasted.
     */
    static Map<String, Long> castMap = new HashMap<>(5);

    @Override
    public void onCreate() {
        super.onCreate();
        // All setup runs off the main thread. Version info is filled after initTTNet sets up the
        // shared context and before initAppLog, because the AppContext getters used by initAppLog
        // return it, and the plugin is loaded last.
        new ThreadPlus() {
            @Override
            public void run() {
                initTTNet(getApplication());
                initDeviceIdAndVersionInfo();
                initAppLog(getBaseContext(), LelinkCheck.this);
                checkLelink(getBaseContext());
            }
        }.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only when started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return START_STICKY;
    }

    void initTTNet(Application application) {
        // Must come first, because every later TTNet and AppConfig call takes its context from
        // MainThreadHandler.
        MainThreadHandler.init(application);
        OkHttp3Builder.disableFramedTransport(FRAMED_NO_ALL);
        try {
            // A failure to install the dependency is ignored, and TTNet init still proceeds.
            TTNetInit.setTTNetDepend(TTNetDependImpl.getInstance());
        } catch (Throwable throwable) {
        }
        // Installs mApiProcessHook, so TTNet requests get AppLog's common parameters and wait for
        // device init through it.
        TTNetInit.tryInitTTNet(MainThreadHandler.getContext(), MainThreadHandler.getContext(), mApiProcessHook, null, null, true, true);
        TTNetDependImpl.getInstance().enableInterceptors();
        AppConfig.getInstance(MainThreadHandler.getContext());
    }

    void initAppLog(Context application, AppContext appContext) {
        // Builds the AppLog config with this service as the AppContext, so the fields filled by
        // initDeviceIdAndVersionInfo become the app identity in logs; encryption, v3 events and
        // recovery are all switched on.
        final TeaConfig config = TeaConfigBuilder
                .create(application, true, UrlConfig.CHINA, appContext)
                .setEncryptConfig(new AppLog.ILogEncryptConfig() {
                    @Override
                    public boolean getEncryptSwitch() {
                        return true;
                    }

                    @Override
                    public boolean getEventV3Switch() {
                        return true;
                    }

                    @Override
                    public boolean getRecoverySwitch() {
                        return true;
                    }
                }).build();
        // The default NetworkClient is installed before TeaAgent.init, so it is in place when
        // logging starts.
        NetworkClient.setDefault(new XGNetworkClient());
        TeaAgent.init(config);
    }

    /**
     * Built as an instance field, so it exists before onCreate's worker thread hands it to TTNet;
     * success and error reports are ignored, and request verification returns the URL unchanged.
     */
    private final NetworkParams.ApiProcessHook<HttpRequestInfo> mApiProcessHook = new NetworkParams.ApiProcessHook<HttpRequestInfo>() {
        @Override
        public void handleApiOk(String service, long requestTime, HttpRequestInfo info) {
        }

        @Override
        public void handleApiError(String service, Throwable throwable, long requestTime, HttpRequestInfo info) {
        }

        @Override
        public String addCommonParams(String url, boolean addSsParam) {
            return AppLog.addCommonParams(url, addSsParam);
        }

        @Override
        public void putCommonParams(Map<String, String> params, boolean appendHttpsParams) {
            NetUtil.putCommonParams(params, appendHttpsParams);
        }

        @Override
        public String addRequestVertifyParams(String url, boolean appendHttpsParams, Object... batchedrequestModels) {
            return url;
        }

        @Override
        public void onTryInit() {
            AppLog.tryWaitDeviceInit();
        }

        @Override
        public Map<String, String> getCommonParamsByLevel(int requestLevel) {
            // No per-level parameters are supplied.
            return null;
        }
    };

    /**
     * Filled on the worker thread by initDeviceIdAndVersionInfo; until then the getters return
     * these defaults, a null name and -1 codes.
     */
    protected String mVersionName;
    /**
     * Fixed identity values returned by getAppName, getFeedbackAppKey and getAid.
     */
    private String mAppName = "xianshijie";
    private int mAid = 1840;
    protected String mChannel = "local";
    protected int mVersionCode = -1;
    protected int mUpdateVersionCode = -1;
    protected int mManifestVersionCode = -1; //AndroidManifest.xml中面的版本号信息
    protected String mManifestVersion = "";


    @Override
    public String getStringAppName() {
        return getResources().getString(R.string.app_name);
    }

    @Override
    public String getAppName() {
        return mAppName;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public String getVersion() {
        return mVersionName;
    }

    @Override
    public String getFeedbackAppKey() {
        return mAppName;
    }


    @Override
    public String getChannel() {
        return mChannel;
    }


    @Override
    public String getTweakedChannel() {
        return mChannel;
    }

    @Override
    public int getVersionCode() {
        return mVersionCode;
    }

    @Override
    public int getUpdateVersionCode() {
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
        // Only the AB version comes from settings; the client, group and feature getters report
        // empty values and the flag is zero.
        return AppSettings.getInstance().abVersion.get();
    }

    @Override
    public String getAbClient() {
        return "";
    }

    @Override
    public String getAbGroup() {
        return "";
    }

    @Override
    public String getAbFeature() {
        return "";
    }

    @Override
    public long getAbFlag() {
        return 0;
    }

    @Override
    public String getDeviceId_2() {
        return null;
    }

    protected static String mIMEIId;

    public void checkLelink(Context context) {
        try {
            if (Mira.loadPlugin("com.alvabex.tv.lelink")) {
                // The logo resource must be a BitmapDrawable; any other drawable throws
                // ClassCastException, which the outer catch reports as a load failure.
                final Bitmap bitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.logo)).getBitmap();
                // The PNG is rewritten on every load at a fixed path in the app's files directory,
                // and that path is handed to startServer below.
                String filePath = context.getFilesDir() + File.separator + "loading.png";
                File file = new File(filePath);
                if (!file.exists()) {
                    file.createNewFile();
                }
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.close();
                } catch (Exception e) {
                    Logger.e("LelinkCheck", "", e);
                }
                Class<?> lelinkHelperClass = ClassLoaderHelper.forName("com.alvabex.tv.lelink.LelinkHelper");
                // getInstance is static, so invoke ignores the class object passed as the
                // receiver.
                Object lelinkHelper = lelinkHelperClass.getMethod("getInstance").invoke(lelinkHelperClass);
                Class<?> clx = ClassLoaderHelper.forName("com.alvabex.tv.lelink.LelinkHelper$LelinkListener");
                // The listener interface lives in the plugin's class loader, so it is implemented
                // with a Proxy that dispatches on the method name; every call, handled or not,
                // returns null.
                final Object dynamicObject = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{clx}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object o, Method method, Object[] args) {
                        final String name = method.getName();
                        if ("onServiceResult".equals(name)) {
                            Logger.d(TAG, "onServiceResult=" + args[0]);
                            JSONObject obj = new JSONObject();
                            try {
                                // A result code of 0 is logged as success, and any other value as
                                // fail.
                                obj.put("result", ((int) args[0]) == 0 ? "success" : "fail");
                            } catch (JSONException e) {
                            }
                            AppLogNewUtils.onEventV3("cast_screen_result", obj);
                        }
                        if ("onCastStart".equals(name)) {
                            long timestamp = System.currentTimeMillis();
                            // Null key, app id and uid arguments become empty strings, so the
                            // events still carry those fields.
                            String key = args[0] != null ? args[0].toString() : "";
                            String clientAppId = args[1] != null ? args[1].toString() : "";
                            String clientUid = args[2] != null ? args[2].toString() : "";
                            String background = args[3].toString();
                            Logger.d(TAG, "onCastStart: key= " + key + ",clientAppId="
                                    + clientAppId + ", clientUid=" + clientUid + ", background=" + background);
                            // A later start with the same key overwrites the earlier time.
                            castMap.put(key, timestamp);
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("did", clientUid);
                                obj.put("app_id", clientAppId);
                                obj.put("is_background", background);
                            } catch (JSONException e) {
                            }
                            AppLogNewUtils.onEventV3("cast_video_play", obj);
                        }
                        if ("onCastEnd".equals(name)) {
                            JSONObject obj = new JSONObject();
                            String key = args[0] != null ? args[0].toString() : "";
                            String clientAppId = args[1] != null ? args[1].toString() : "";
                            String clientUid = args[2] != null ? args[2].toString() : "";
                            Long startTimeStamp = castMap.get(key);
                            // Example: a start stored at 1,000,000 ms and an end at 1,045,000 ms
                            // give a duration of 45,000; an end with no recorded start reports 0.
                            long duration = startTimeStamp != null ? System.currentTimeMillis() - startTimeStamp : 0;
                            Logger.d(TAG, "onCastEnd: key=" + key + " clientAppId=" + clientAppId + ", clientUid=" + clientUid + ", duration=" + duration);
                            try {
                                obj.put("did", clientUid);
                                obj.put("app_id", clientAppId);
                                obj.put("duration", duration);
                            } catch (JSONException e) {
                            }
                            AppLogNewUtils.onEventV3("cast_video_over", obj);
                            // If the top task looks background, the activity named by
                            // XIGUA_PACKAGE_NAME and XIGUA_ACTIVITY_NAME is opened with a fixed
                            // open_url; FLAG_ACTIVITY_NEW_TASK is required because the start comes
                            // from the application context, not from an activity.
                            boolean b = isBackground(getContext());
                            if (b) {
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName(XIGUA_PACKAGE_NAME, XIGUA_ACTIVITY_NAME));
                                intent.putExtra(KEY_OPEN_URL, "snssdk1840://home//enter_category");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getApplication().startActivity(intent);
                            }
                        }
                        return null;
                    }
                });
                // getDeclaredMethod finds setLelinkListener only if LelinkHelper declares it
                // itself, whereas the getMethod lookup for startServer also finds inherited public
                // methods.
                Method method = lelinkHelperClass.getDeclaredMethod("setLelinkListener", clx);
                method.invoke(lelinkHelper, dynamicObject);
                Method method2 = lelinkHelperClass.getMethod("startServer", String.class, String.class);
                // Starts the server with a fixed display name and the path of the PNG written
                // above.
                method2.invoke(lelinkHelper, "鲜时光", filePath);
            } else {
                // Without the plugin the service has nothing to run: it stops itself, and 200 ms
                // later the main looper kills the whole process.
                stopSelf();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Process.killProcess(Process.myPid());
                    }
                }, 200);
            }
        } catch (Throwable e) {
            // Any failure, from plugin loading through the reflective calls, is reported as a
            // load_lelink_plugin_failed event instead of escaping the worker thread.
            sendLoadLelinkFailedEvent(e.toString());
            Logger.e("TAG", "load lelink failed!", e);
        }
    }

    boolean isBackground(Context context) {
        boolean result = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // Looks only at the topmost task, and fewer than two activities in it counts as
            // background; a failed lookup, such as an empty list, gives false.
            ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);
            if (info.numActivities < 2) {
                result = true;
            }
        } catch (Exception ignore) {
        }
        return result;
    }

    void initDeviceIdAndVersionInfo() {
        PackageInfo pi = null;

        try {
            // A failed package lookup leaves pi null, and the fallbacks below then use their fixed
            // defaults.
            pi = MainThreadHandler.getContext().getPackageManager().getPackageInfo(MainThreadHandler.getContext().getPackageName(), 0);
        } catch (Exception e) {
        }

        try {
            mVersionName = ManifestData.getString(MainThreadHandler.getContext().getApplicationContext(), "SS_VERSION_NAME");
        } catch (Exception e) {
        }

        // The manifest meta-data value wins, and the package versionName is used only when it is
        // empty; if both are missing, the name becomes -1 below.
        if (StringUtils.isEmpty(mVersionName) && pi != null) {
            mVersionName = pi.versionName;
        }

        try {
            mVersionCode = ManifestData.getInt(getApplicationContext(), "SS_VERSION_CODE");
        } catch (Exception e) {
        }

        // Zero or -1 counts as unset. Example: with the meta-data missing and a package
        // versionCode of 25, the code is 25; with no package info either, it becomes 1.
        if (mVersionCode == -1 || mVersionCode == 0) {
            mVersionCode = pi != null ? pi.versionCode : 1;
        }

        try {
            // The update code has no fallback, so a failed read keeps -1.
            mUpdateVersionCode = ManifestData.getInt(getApplicationContext(), "UPDATE_VERSION_CODE");
        } catch (Exception e) {
        }

        if (null != pi) {
            // These two always mirror the installed package, unlike the meta-data based values
            // above.
            mManifestVersionCode = pi.versionCode;
            mManifestVersion = pi.versionName;
        }

        if (mVersionName == null) {
            mVersionName = "-1";
        }

        // A non-empty enter_iptv_test_channel setting replaces the channel from channel info; with
        // neither set, the channel ends up empty rather than the local default.
        mChannel = ChannelInfo2.getInstance(this).getString("meta_umeng_channel", "");
        String testChannel = SettingsStore.getInstance().getString("enter_iptv_test_channel", "");
        if (!TextUtils.isEmpty(testChannel)) {
            mChannel = testChannel;
        }
    }

    private void sendLoadLelinkFailedEvent(String errorMsg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("error_msg", errorMsg);
            // A JSON error is only logged; the event is still sent with whatever fields were set.
            jsonObject.put("cast_type", "__ott_cast__");
        } catch (JSONException e) {
            Logger.e(e.toString());
        }
        AppLogNewUtils.onEventV3("load_lelink_plugin_failed", jsonObject);
    }
}
