package com.bytedance.urgent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.pluto.Pluto;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class UrgentManager {

    //服务器下发命令
    static void fetchSettings(final Context context, final String level, final UrgentCallback callback) {
        boolean hasCache = loadCachedOrders(context, level, callback);
        if (hasCache) {
            return;
        }
        Recovery.record(context, "into_urgent", level, "success");
        Map<String, Object> params = HttpUtils.getCommonParams();
        params.put("app", "1");
        params.put("default", "1");
        params.put("d_manufacturer", Build.MANUFACTURER);
        params.put("d_board", Build.BOARD);
        params.put("d_hardware", Build.HARDWARE);
        params.put("d_device", Build.DEVICE);
        params.put("urgent", "1");
        params.put("fail_count", UrgentManager2.sFailCount);
        params.put("level", level);
        HttpUtils.performRequest("https://" + UrlHelper.getHost() + "/service/settings/v2/",
                params, null, null, new HttpUtils.ResponseCallback() {

                    private final WeakReference<Context> contextRef = new WeakReference<>(context);

                    @Override
                    public void onResponse(int statusCode, String responseText) {
                        Context ctx = contextRef.get();
                        if (ctx == null) {
                            if (callback != null) {
                                callback.onFailure();
                            }
                            return;
                        }
                        if (statusCode == 200) {
                            if (TextUtils.isEmpty(responseText)) {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                                return;
                            }
                            UrlHelper.cacheSettings(responseText);
                            final List<Order> orders = parseOrders(responseText);
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                executeOrders(context, level, orders, callback);
                            } else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        executeOrders(context, level, orders, callback);
                                    }
                                });
                            }
                        } else if (HttpUtils.isNetworkAvailable(ctx)) {
                            HttpUtils.showToastResId(ctx, R.string.service_error_message);
                            if (callback != null) {
                                callback.onFailure();
                            }
                        } else {
                            HttpUtils.showToastResId(ctx, R.string.network_error_message);
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    }
                });
    }

    static void fetchSettingsAsync(final Context context, final String level, final UrgentCallback callback) {
        final String levelString = level;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                fetchSettings(context, levelString, callback);
            }
        });
    }

    //解析服务器下发的列表
    static List<Order> parseOrders(String responseText) {
        List<Order> result = new ArrayList<>();
        try {
            JSONObject responseJson = new JSONObject(responseText);
            String message = responseJson.optString("message");
            if (!TextUtils.isEmpty(message) && "success".equalsIgnoreCase(message)) {
                JSONArray array = responseJson.optJSONObject("data").optJSONObject("app").optJSONArray("xsg_urgent_config");
                HttpUtils.logDebug("返回指令 : " + array.toString());
                int N = array.length();
                Order order;
                for (int i = 0; i < N; i++) {
                    order = Order.fromJson(array.getJSONObject(i));
                    result.add(order);
                }
            }
        } catch (Throwable throwable) {
            HttpUtils.logDebug("settings2Orders Throwable : " + throwable.getMessage());
        }
        return result;
    }

    //执行解析得到的指令
    static void executeOrders(Context context, String level, List<Order> orders, UrgentCallback callback) {
        boolean success = false;
        for (Order order : orders) {
            try {
                if ("false".equals(order.active)) {
                    continue;
                }
                if (!isOrderApplicable(level, order)) {
                    continue;
                }
                success = executeOrder(context, order, level) || success;
            } catch (Exception e) {
            }
        }
        if (callback != null) {
            if (success) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        }
    }

    private static boolean isOrderApplicable(String currentLevel, Order order) {
        if (!TextUtils.equals(order.level, currentLevel)) {
            return false;
        }
        if ("main_background".equals(currentLevel) || "one_crash".equals(currentLevel)) {
            if ("go_main_activity".equals(order.action) || "update".equals(order.action) || "dialog".equals(order.action)) {
                return false;
            }
        } else if ("urgent_foreground_update".equals(currentLevel)) {
            if (!"update".equals(order.action)) {
                return false;
            }
        }
        return true;
    }

    static boolean executeOrder(final Context context, Order order, String level) {
        try {
            //判断是哪个命令，并处理相关数据
            switch (order.action) {
                case "hotfix": //热修复
                    Runnable hotfixCheck = new Runnable() {
                        @Override
                        public void run() {
                            HotfixManager.checkPatchUpdate(context, new HotfixManager.PatchCallback() {
                                @Override
                                public void onSuccess(File patch) {
                                    UrgentManager2.sProvider.onPatchReady(patch);
                                }

                                @Override
                                public void onFailure() {
                                }
                            });
                        }
                    };
                    try {
                        HttpUtils.allowNetworkOnMainThread();
                        hotfixCheck.run();
                    } catch (NetworkOnMainThreadException e) {
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(hotfixCheck);
                    }
                    break;
                case "runtime":
                    break;
                case "update": //检测更新
                    if (context instanceof UrgentActivity) {
                        if (TextUtils.isEmpty(order.content)) {
                            VersionUpdater.checkUpdate(context, null);
                        } else {
                            VersionUpdater.UpdateInfo info = new VersionUpdater.UpdateInfo();
                            info.downloadUrl = UrlHelper.resolveUrl(order.content);
                            VersionUpdater.showUpdate(info, context);
                        }
                    }
                    break;
                case "show_toast": //显示消息
                    HttpUtils.showToast(context, order.content);
                    break;
                case "dialog": //显示dialog，自行定义显示内容
                    if (context instanceof Activity) {
                        final JSONObject dialogJson = new JSONObject(order.content);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
                        builder.setTitle(dialogJson.optString("title"))
                                .setMessage(dialogJson.optString("message"))
                                .setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String orderString = dialogJson.optString("order");
                                        if (!TextUtils.isEmpty(orderString)) {
                                            try {
                                                Order newOrder = Order.fromJson(new JSONObject(orderString));
                                                //判断是否开启
                                                if (!"false".equals(newOrder.active)) {
                                                    executeOrder(context, newOrder, level);
                                                }
                                            } catch (Exception e) {
                                                return;
                                            }
                                        }
                                    }
                                })
                                .show();
                    }
                    break;
                case "sp_replace": //修改sp中的特定参数 自定义修改
                    final JSONObject spJson = new JSONObject(order.content);
                    SharedPreferences sp = Pluto.getSharedPreferences(context, spJson.optString("sp_name"), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    String expect = spJson.optString("expect");
                    if (TextUtils.isEmpty(expect)) {
                        switch (spJson.optString("format")) {
                            case "int":
                                editor.putInt(spJson.optString("key"), Integer.parseInt(spJson.optString("value")));
                                break;
                            case "long":
                                editor.putLong(spJson.optString("key"), Long.parseLong(spJson.optString("value")));
                                break;
                            case "string":
                                editor.putString(spJson.optString("key"), spJson.optString("value"));
                                break;
                            case "boolean":
                                editor.putBoolean(spJson.optString("key"), Boolean.parseBoolean(spJson.optString("value")));
                                break;
                        }
                        editor.commit();
                    } else {
                        switch (spJson.optString("format")) {
                            case "int":
                                if (sp.getInt(spJson.optString("key"), 0) == Integer.parseInt(spJson.optString("expect"))) {
                                    editor.putInt(spJson.optString("key"), Integer.parseInt(spJson.optString("value")));
                                    editor.commit();
                                }
                                break;
                            case "long":
                                if (sp.getLong(spJson.optString("key"), 0) == Long.parseLong(spJson.optString("expect"))) {
                                    editor.putLong(spJson.optString("key"), Long.parseLong(spJson.optString("value")));
                                    editor.commit();
                                }
                                break;
                            case "string":
                                String key = spJson.optString("key");
                                String spValue = sp.getString(key, "");
                                if (expect.equals(spValue)) {
                                    editor.putString(key, spJson.optString("value"));
                                    editor.commit();
                                } else if ("null".equals(expect) && TextUtils.isEmpty(spValue)) {
                                    editor.putString(key, spJson.optString("value"));
                                    editor.commit();
                                }
                                break;
                            case "boolean":
                                if (sp.getBoolean(spJson.optString("key"), false) == Boolean.parseBoolean(spJson.optString("expect"))) {
                                    editor.putBoolean(spJson.optString("key"), Boolean.parseBoolean(spJson.optString("value")));
                                    editor.commit();
                                }
                                break;
                        }
                    }
                    break;
                case "go_main_activity"://回退到主页面
                    if (context instanceof UrgentActivity) {
                        AppRestarter.restartToMainActivity(context);
                    }
                    break;
                case "down_plugin": //下载插件
                    PluginManager2.requestPlugin(context, order.content);
                    break;
                case "file_download_app_file":
                case "file_download_sdcard_file":
                    break;
                case "file_upload_sdcard_file":
                case "file_upload_app_file":
                    //上传
                    break;
                case "clean_file": //清空文件
                    if (TextUtils.isEmpty(order.content)) {
                        FileStore.cleanAll(context);
                        break;
                    } else {
                        JSONObject cleanJson = new JSONObject(order.content);
                        String path = cleanJson.optString("position");
                        String fileName = cleanJson.optString("path");
                        if ("data".equals(path)) {
                            FileStore.cleanPath(context, fileName);
                        } else if ("external_data".equals(path)) {
                            FileStore.cleanExternalPath(context, fileName);
                        } else {
                            requestStoragePermission(context);
                            FileStore.delete(new File(fileName));
                        }
                    }
                    break;
                case "settings_refresh": //重新获取配置指令
                    String requestUrl = null;
                    if (order.content != null && order.content.startsWith("http")) {
                        requestUrl = order.content;
                    }
                    try {
                        HttpUtils.allowNetworkOnMainThread();
                        SettingsManager.refreshSettings(requestUrl);
                    } catch (NetworkOnMainThreadException e) {
                        final String url = requestUrl;
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                SettingsManager.refreshSettings(url);
                            }
                        });
                    }
                    break;
            }
            //执行了指令就记录
            Recovery.record(context, order.action, level, "success");
            return true;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static void requestStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context instanceof Activity) {
                String p = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                int permit = context.checkSelfPermission(p);

                if (android.content.pm.PackageManager.PERMISSION_GRANTED != permit) {
                    ((Activity) context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                }
            }
        }
    }

    //读取本地指令文件
    private static boolean loadCachedOrders(final Context context,
                                            final String level, final UrgentCallback callback) {
        String orderString = HttpUtils.readAsset(context, "order_response.json");
        boolean hasCache = !(TextUtils.isEmpty(orderString));

        if (hasCache) {
            final List<Order> orders = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(orderString);
                Order order;
                int count = array.length();
                for (int i = 0; i < count; ++i) {
                    order = Order.fromJson(array.getJSONObject(i));
                    orders.add(order);
                }
            } catch (Exception e) {
                return false;
            }

            if (Looper.myLooper() == Looper.getMainLooper()) {
                executeOrders(context, level, orders, callback);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        executeOrders(context, level, orders, callback);
                    }
                });
            }
        }

        return hasCache;
    }

    private static class Order {
        String action;
        String active;
        String level;
        String content;

        static Order fromJson(JSONObject orderJson) {
            Order order = new Order();
            order.action = orderJson.optString("action");
            order.active = orderJson.optString("active");
            order.level = orderJson.optString("level");
            order.content = orderJson.optString("content");
            return order;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof Order)) {
                return false;
            }

            final Order otherOrder = (Order) obj;
            return action.equals(otherOrder.action);
        }

        @Override
        public int hashCode() {
            return action.hashCode();
        }
    }

    interface UrgentCallback {
        void onSuccess();

        void onFailure();
    }
}
