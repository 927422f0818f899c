/*
 * Starts ExperimentManager against a remote experiment endpoint and wires in four adapters. The
 * settings adapter always returns the caller's default. JSON conversion goes through JsonUtils2.
 * Exposure records the reported version with AppLog and CrashMonitor. Network fetches go through
 * NetworkUtilsCompat2 with AppLog's common parameters added to the URL.
 */
package com.alvabex.android.common.businesslib.common.abtest;

import com.bytedance.dataplatform.ExperimentManager;
import com.bytedance.dataplatform.IExposureService;
import com.bytedance.dataplatform.INetService;
import com.bytedance.dataplatform.ISerializationService;
import com.bytedance.dataplatform.ISettings;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.CrashMonitor;
import com.alvabex.android.common.businesslib.common.network.NetworkUtilsCompat2;
import com.alvabex.android.common.businesslib.legacy.webview.JsonUtils2;
import com.ss.android.common.applog.AppLog;

import java.lang.reflect.Type;

public class AbTestManager {

    public static void init() {
        ExperimentManager.init(BaseApplication.getInst(), "https://abtest-ch.snssdk.com/common",
                true, new ISettings() {
                    @Override
                    public <T> T getValue(String key, Type type, T defaultValue) {
                        // Every key resolves to its default, so experiment values have no local
                        // override.
                        return defaultValue;
                    }
                }, new ISerializationService() {

                    @Override
                    public String object2Json(Object object) {
                        return JsonUtils2.toJson(object);
                    }

                    @Override
                    public <T> T parseObject(String json, Type type) {
                        try {
                            // The Type is cast to Class, so a parameterized type throws here; that
                            // case and any parse error both return null.
                            return JsonUtils2.fromJson(json, (Class<T>) type);
                        } catch (Throwable ignore) {

                        }
                        return null;
                    }
                }, new IExposureService() {
                    @Override
                    public void expose(String version) {
                        AppLog.setAbSDKVersion(version);
                        CrashMonitor.addAbClientTag(version);
                    }
                }, new INetService() {
                    @Override
                    public String request(String url) {
                        try {
                            // AppLog's common query parameters are appended before the request;
                            // any exception gives null, so the experiment layer sees no response.
                            return NetworkUtilsCompat2.getStringOption(200 * 1024, AppLog.addCommonParams(url, true), false);
                        } catch (Exception e) {
                        }
                        return null;
                    }
                });

    }

}
