/*
 * Shows an emergency screen with three focusable tiles: clear cache, check for update and service
 * agreement. On creation it fetches urgent settings behind a loading dialog and posts a synthetic
 * exception report to a monitoring endpoint. Clearing the cache restarts the app after 500 ms.
 * Checking for update fetches settings again and falls back to a version check when that fails.
 * Back closes the agreement dialog first and otherwise needs two presses within 2 s to exit;
 * dialogs are dropped in onStop, and any update is cancelled in onDestroy.
 */
package com.bytedance.urgent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrgentActivity extends Activity implements View.OnClickListener {
    /**
     * Main-looper handler, used for the delayed restart after clearing the cache.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private VersionDialog agreementDialog;
    AlertDialog loadingDialog;
    /**
     * Time in ms of the last back press that did not exit; it is reset to 0 on the exit press.
     */
    private long lastBackPressTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 设置沉浸式标志
        Window window = getWindow();
        if (window != null) {
            // 确保窗口全屏
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            // 清除全屏标志，保留状态栏
            WindowManager.LayoutParams attrs = window.getAttributes();
            // Clearing FLAG_FULLSCREEN on the attributes keeps the status bar visible while the
            // two layout flags added above still apply.
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(attrs);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);

        setupButtons();

        // The loading dialog stays up until the settings fetch calls back, whichever way the fetch
        // ends.
        showLoading();
        UrgentManager.fetchSettingsAsync(this, "urgent_foreground", new UrgentManager.UrgentCallback() {
            @Override
            public void onSuccess() {
                hideLoading();
            }

            @Override
            public void onFailure() {
                hideLoading();
            }
        });

        // The report is sent on every creation of this activity, independently of the settings
        // fetch.
        reportException();

    }

    private void setupButtons() {
        ImageView tvLogo = findViewById(R.id.logo);
        int iconRes = UrgentManager2.sProvider.getLogoResId();
        tvLogo.setImageResource(iconRes);

        // Shared by all three tiles. Focus brightens the desc text and scales the tile to 1.16x.
        // The indicator is hidden while the tile is focused and shown otherwise, except on the
        // clean tile, whose indicator stays gone.
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((TextView) v.findViewById(R.id.desc)).setTextColor(Color.parseColor("#e6ffffff"));
                    v.setScaleX(1.16f);
                    v.setScaleY(1.16f);
                } else {
                    ((TextView) v.findViewById(R.id.desc)).setTextColor(Color.parseColor("#b3ffffff"));
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                }
                int id = v.getId();
                if (id != R.id.clean_container) {
                    v.findViewById(R.id.indicator).setVisibility(hasFocus ? View.INVISIBLE : View.VISIBLE);
                }
            }
        };

        // 清理缓存按钮
        View cleanContainer = findViewById(R.id.clean_container);
        cleanContainer.setOnClickListener(this);
        cleanContainer.setOnFocusChangeListener(focusChangeListener);
        ImageView cleanIcon = (ImageView) cleanContainer.findViewById(R.id.icon);
        TextView cleanTitle = (TextView) cleanContainer.findViewById(R.id.title);
        TextView cleanDesc = (TextView) cleanContainer.findViewById(R.id.desc);
        ImageView cleanIndicator = (ImageView) cleanContainer.findViewById(R.id.indicator);
        cleanIcon.setImageResource(R.drawable.icon_clean);
        cleanTitle.setText(getResources().getString(R.string.clean_cache));
        cleanDesc.setText(getResources().getString(R.string.clean_cache_desc));
        cleanIndicator.setVisibility(View.GONE);

        // 检查更新
        View updateContainer = findViewById(R.id.update_container);
        updateContainer.setOnClickListener(this);
        updateContainer.setOnFocusChangeListener(focusChangeListener);
        ImageView updateIcon = (ImageView) updateContainer.findViewById(R.id.icon);
        TextView updateTitle = (TextView) updateContainer.findViewById(R.id.title);
        TextView updateDesc = (TextView) updateContainer.findViewById(R.id.desc);
        ImageView updateIndicator = (ImageView) updateContainer.findViewById(R.id.indicator);
        updateIcon.setImageResource(R.drawable.icon_update);
        updateTitle.setText(getResources().getString(R.string.check_update));
        updateDesc.setText(getResources().getString(R.string.check_update_desc));
        updateIndicator.setVisibility(View.VISIBLE);

        // 服务协议
        View agreementContainer = findViewById(R.id.agreement_container);
        agreementContainer.setOnClickListener(this);
        agreementContainer.setOnFocusChangeListener(focusChangeListener);
        ImageView agreementIcon = (ImageView) agreementContainer.findViewById(R.id.icon);
        TextView agreementTitle = (TextView) agreementContainer.findViewById(R.id.title);
        TextView agreementDesc = (TextView) agreementContainer.findViewById(R.id.desc);
        ImageView agreementIndicator = (ImageView) agreementContainer.findViewById(R.id.indicator);
        agreementIcon.setImageResource(R.drawable.icon_agreement);
        agreementTitle.setText(getResources().getString(R.string.service_agreement));
        agreementDesc.setText(getResources().getString(R.string.service_agreement_desc));
        agreementIndicator.setVisibility(View.VISIBLE);

    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.clean_container) {
            // The tag marks the tile as used. Repeated clicks during the 500 ms before the restart
            // then neither clear the cache again nor queue a second restart.
            if (view.getTag() == null) {
                view.setTag(1);
                FileStore.clearCache(this);
                HttpUtils.showToastResId(this, R.string.clear_cache_success);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 跳转到主页面并重启应用
                        AppRestarter.restartToMainActivity(UrgentActivity.this);
                    }
                }, 500);
            }
        } else if (id == R.id.update_container) {
            showLoading();
            // The fallback to VersionUpdater.checkUpdate runs only on failure; on success the
            // loading dialog is just hidden.
            UrgentManager.fetchSettingsAsync(this, "urgent_foreground_update", new UrgentManager.UrgentCallback() {
                @Override
                public void onSuccess() {
                    hideLoading();
                }

                @Override
                public void onFailure() {
                    HttpUtils.logDebug("onWithOutOrder, invoke default doDownloadApk");
                    hideLoading();
                    VersionUpdater.checkUpdate(UrgentActivity.this, null);
                }
            });

        } else if (id == R.id.agreement_container) {
            showAgreementDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // 如果弹窗正在显示，关闭弹窗
        if (agreementDialog != null && agreementDialog.isShowing()) {
            agreementDialog.dismiss();
            return;
        }

        // 防误触：2秒内按两次返回才退出应用
        long currentTime = System.currentTimeMillis();
        // Example: a press at t=10000 stores that time and shows the toast. A press at 11500 is
        // 1500 ms later, within 2000, so the activity finishes; a press at 12500 would instead
        // store the new time and toast again. Since the field starts at 0, the first press always
        // toasts.
        if (currentTime - lastBackPressTime <= 2000) {
            lastBackPressTime = 0;
            finish();
        } else {
            lastBackPressTime = currentTime;
            HttpUtils.showToastResId(this, R.string.back_pressed_again_to_exit);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both dialogs are dismissed and dropped so none stays attached to a stopped window;
        // showAgreementDialog and showLoading recreate them on demand.
        if (agreementDialog != null && agreementDialog.isShowing()) {
            agreementDialog.dismiss();
            agreementDialog = null;
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any update started by the update tile's fallback once the activity goes away.
        VersionUpdater.cancelUpdate();
    }


    /**
     * The agreement dialog is created once and reused until onStop clears it.
     */
    private void showAgreementDialog() {
        if (agreementDialog == null) {
            agreementDialog = new VersionDialog(this);
        }
        agreementDialog.show();
    }


    /**
     * Posted to the UI thread so that fetch callbacks can call it from any thread. On first use
     * the dialog gets a transparent background and is shown before the ProgressBar is set as its
     * content. An AlertDialog installs its own layout when it is first shown, which would replace
     * content set earlier.
     */
    void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = new AlertDialog.Builder(UrgentActivity.this).create();
                    loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
                    loadingDialog.show();
                    loadingDialog.setContentView(new ProgressBar(UrgentActivity.this));
                    loadingDialog.setCanceledOnTouchOutside(false);
                } else {
                    loadingDialog.show();
                }
            }
        });
    }

    /**
     * Only dismisses the dialog; it is kept so showLoading can reuse it.
     */
    void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Reads the version fields from the provider's base params, plus the device id, and builds the
     * payload. It posts the payload to the collector on the same host as the other requests; the
     * response is only printed to stderr.
     */
    private void reportException() {
        Map<String, Object> extraParams = UrgentManager2.sProvider.getBaseParams();
        Object p2 = extraParams.get("version_code");
        Object p3 = extraParams.get("version_name");
        Object p4 = extraParams.get("update_version_code");
        Context context = UrgentManager2.sProvider.getContext();
        String did = UrgentManager2.getDid(context);
        JSONObject payload = buildReportPayload(did, p2, p3, p4);
        String url = "https://" + UrlHelper.getHost() + "/monitor/collect/c/exception";
        HttpUtils.postJson(url, null, payload.toString(), new HttpUtils.ResponseCallback() {
            @Override
            public void onResponse(int statusCode, String response) {
                System.err.println(UrgentManager2.getDid(UrgentManager2.sProvider.getContext()) + " >>> status: " + statusCode + ", response: " + response);
            }
        });
    }

    /**
     * Builds a data array holding one exception item, plus a header object. The parameters are, in
     * order, version_code, version_name and update_version_code, matching the call in
     * reportException. A JSONException leaves whatever was added before it.
     */
    private JSONObject buildReportPayload(String did, Object p1, Object p2, Object p3) {
        JSONObject root = new JSONObject();
        try {
            JSONArray data = new JSONArray();
            data.put(buildExceptionData(p1, p2, p3));
            root.put("data", data);
            JSONObject header = buildHeader(did, p1, p2, p3);
            root.put("header", header);
        } catch (JSONException e) { }
        return root;
    }

    /**
     * Builds a fixed exception record with message "Urgent". Only the version values and the
     * current-time fields change between calls: app_version takes version_name, and the crash_*
     * codes take version_code and update_version_code.
     */
    private JSONObject buildExceptionData(Object p1, Object p2, Object p3) {
        JSONObject ex = new JSONObject();
        try {
            ex.put("app_version", p2);
            ex.put("crash_version_code", p1);
            ex.put("crash_update_version_code", p3);
            ex.put("event_type", "exception");
            ex.put("log_type", "core_exception_monitor");
            ex.put("app_start_time", System.currentTimeMillis());
            ex.put("timestamp", System.currentTimeMillis());
            ex.put("crash_time", System.currentTimeMillis());
            ex.put("class_ref", "com.alvabex.android.tv.application.TVApplication");
            ex.put("method", "run");
            ex.put("line_num", 1);
            ex.put("stack", "at com.alvabex.android.tv.application.TVApplication.onCreate(TVApplication.java:1)");
            ex.put("exception_type", 1);
            ex.put("ensure_type", "EnsureNotReachHere");
            ex.put("is_core", 1);
            ex.put("message", "Urgent");
            ex.put("process_name", "com.alvabex.android.tv.wasu");
            ex.put("crash_thread_name", "default_npth_thread");
            ex.put("business", "default");
        } catch (JSONException e) { }
        return ex;
    }

    /**
     * Identifies the device and build: device id, the version values, OS level and release, and
     * device brand, model and manufacturer, plus fixed app identity fields. channel is added only
     * when it is non-empty.
     */
    private JSONObject buildHeader(String did, Object p1, Object p2, Object p3) {
        JSONObject header = new JSONObject();
        try {
            header.put("device_id", did);
            header.put("aid", 1840);
            header.put("app_version", p2);
            header.put("version_code", p1);
            header.put("update_version_code", p3);
            header.put("manifest_version_code", p1);
            header.put("os_api", Build.VERSION.SDK_INT);
            header.put("os_version", Build.VERSION.RELEASE);
            header.put("device_brand", Build.BRAND);
            header.put("ssmix", "a");
            header.put("device_model", Build.MODEL);
            header.put("device_manufacturer", Build.MANUFACTURER);
            header.put("os", "Android");
            header.put("region", "CN");
            String channel = UrgentManager2.getChannel(UrgentManager2.sProvider.getContext());
            if (!TextUtils.isEmpty(channel)) header.put("channel", UrgentManager2.getChannel(UrgentManager2.sProvider.getContext()));
            header.put("device_platform", "android");
            header.put("app_name", "xianshijie");
            header.put("package", "com.alvabex.android.tv.wasu");
            header.put("display_name", "鲜时光");
        } catch (JSONException e) { }
        return header;
    }

}
