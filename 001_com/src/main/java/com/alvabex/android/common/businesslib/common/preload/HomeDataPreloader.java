/*
 * Prefetches the first page of the home video feed at app start, so the feed screen can take the
 * response from a cache interceptor instead of waiting on the network. preloadHomeData checks the
 * launch scene, registers the PreFetchCacheInterceptor singleton with Retrofit, then runs
 * doPreload on the IO pool. doPreload builds an HTTPS URL from the server preload config, local
 * preferences and player settings, fetches it, and hands a successful response to the interceptor.
 * If there is no network or the request throws, the interceptor is cleared and removed. Results go
 * out as preload_host and preload_track events.
 */
package com.alvabex.android.common.businesslib.common.preload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bytedance.common.utility.JsonUtils;
import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.concurrent.TTExecutors;
import com.bytedance.frameworks.baselib.network.http.util.UrlBuilder;
import com.bytedance.retrofit2.SsResponse;
import com.bytedance.ttnet.utils.RetrofitUtils;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.network.NetHostUtils;
import com.alvabex.android.common.businesslib.common.network.NetworkUtilsCompat2;
import com.alvabex.android.common.businesslib.channel.ChannelConfig;
import com.alvabex.android.common.businesslib.legacy.helper.AppLogHelper;
import com.pluto.Pluto;
import com.ss.android.common.lib.AppLogNewUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeDataPreloader implements HomePreloadService {

  private static final String TAG = "DATA_PRE_HomeDataPreLoader";

  /**
   * Holder idiom: the JVM creates the single instance when the holder class is first loaded, so
   * construction happens once even if several threads call this together.
   */
  public static HomePreloadService getInstance() {
    return HomeDataPreloader.HomeDataPreloaderHolder.instance;
  }

  /**
   * Reads from the named private preference file through the application instance; the third
   * argument is returned when the key is missing.
   */
  private static String getStringPref(String sp_filename, String key, String value) {
    SharedPreferences sharedPreferences =
        Pluto.getSharedPreferences(BaseApplication.getInst(), sp_filename, Context.MODE_PRIVATE);
    return sharedPreferences.getString(key, value);
  }

  private HomeDataPreloader() {

  }

  private Boolean getBooleanPref(String sp_filename, String key, boolean value) {
    SharedPreferences sharedPreferences =
        Pluto.getSharedPreferences(BaseApplication.getInst(), sp_filename, Context.MODE_PRIVATE);
    return sharedPreferences.getBoolean(key, value);
  }

  private String buildHttpsUrl(String path) {
    return "https://" + NetHostUtils.getApiHost() + path;
  }

  /**
   * Returns true only when the cached all_categories string is a JSON array holding an object
   * whose category is exactly xg_tv_feed. An empty or unparsable value gives false. A non-object
   * entry makes getJSONObject throw, so scanning stops there and the result is false even if a
   * later entry matches.
   */
  private static boolean hasXgTvFeedCategory() {
    String all_categories = getStringPref("default_settings", "all_categories", null);
    if (TextUtils.isEmpty(all_categories)) {
      return false;
    }
    try {
      JSONArray array = new JSONArray(all_categories);
      int length = array.length();
      if (length <= 0) {
        return false;
      }
      for (int i = 0; i < length; i++) {
        JSONObject j = array.getJSONObject(i);
        if (j != null && TextUtils.equals(j.optString("category", null),
            "xg_tv_feed")) {
          return true;
        }
      }
    } catch (Exception e) {
      Logger.e(TAG, "needPreloadCategoryVideoNewData" + e.getLocalizedMessage());
    }
    return false;
  }

  /**
   * The category comes from the config, or else falls back by cached categories. Example: no
   * category in config and all_categories contains xg_tv_feed gives category=xg_tv_feed; otherwise
   * xg_tv_immersive_feed. refer and count default to 1 and 10 when the config lacks them.
   */
  private void buildRequestParams(UrlBuilder builder, JSONObject config) {
    String category = JsonUtils.queryString(config, "category", null);
    if (TextUtils.isEmpty(category)) {
      long startTime = SystemClock.elapsedRealtime();
      boolean hasCategoryFromBackend = hasXgTvFeedCategory();
      category = hasCategoryFromBackend ? "xg_tv_feed" : "xg_tv_immersive_feed";
      long costTime = SystemClock.elapsedRealtime() - startTime;
      Logger.i(TAG, "后台Settings 没有配置 category = " + category + " cost = " + costTime);
    } else {
      Logger.i(TAG, "后台Settings 有配置 category = " + category);
    }
    builder.addParam("category", category);
    int refer = JsonUtils.queryInt(config, "refer", 1);
    int count = JsonUtils.queryInt(config, "count", 10);
    builder.addParam("refer", refer);
    builder.addParam("count", count);
    builder.addParam("tv_mode_type",
        getBooleanPref("teenager_mode_config", "is_in_teenager_mode", false) ? "1" : "0");
    // Personal recommendation defaults to on, and the flag sent is its inverse: on gives
    // tv_disable_recommend=0, off gives 1.
    boolean personalRecommendResult =
        getBooleanPref("sp_personal_recommand", "key_content_personal_recommand", true);
    builder.addParam("tv_disable_recommend", personalRecommendResult ? 0 : 1);
    JSONObject append = optJsonObject(config, "append", null);
    if (append != null) {
      if (Logger.debug()) {
        Logger.i(TAG, "插入 附加参数 =" + append);
      }
      // Only Double, Integer, Long and String values are forwarded. Booleans, nested objects,
      // arrays and JSON null are skipped without notice.
      Iterator<String> keys = append.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        Object obj = append.opt(key);
        if (obj instanceof Double) {
          builder.addParam(key, (double) obj);
        } else if (obj instanceof Integer) {
          builder.addParam(key, (int) obj);
        } else if (obj instanceof Long) {
          builder.addParam(key, (long) obj);
        } else if (obj instanceof String) {
          builder.addParam(key, (String) obj);
        }
      }
    }
    builder.addParam("tv_plugin_version", AppLogHelper.getTvPluginVersion());
    builder.addParam("tv_lynx_plugin_version", AppLogHelper.getTvLynxPluginVersion());
    builder.addParam("data_module_version", ModuleVersionProvider.getDataModuleVersion());
    builder.addParam("play_param", PlayerSettingsProcess.buildPlayParams());
    // Receives the resolved category, so the fallback chosen above also decides whether open-api
    // parameters are inserted.
    insertOpenApiParams(category, builder, config);
    builder.addParam("firstRefresh", 1);
  }

  /**
   * Returns null when the setting is empty or not a valid JSON object. Callers then fall back to
   * defaults for path, category, refer and count.
   */
  private JSONObject getPreloadConfig() {
    String preloadUrlParams = AppSettings.getInstance().preloadUrlParams.get();
    if (TextUtils.isEmpty(preloadUrlParams)) {
      return null;
    }
    JSONObject jsonObject = null;
    try {
      jsonObject = new JSONObject(preloadUrlParams);
    } catch (JSONException e) {
    }
    return jsonObject;
  }

  /**
   * defValue is returned only when the key is absent. If the key is present but not an object,
   * optJSONObject gives null rather than defValue.
   */
  private JSONObject optJsonObject(JSONObject jsonObject, String key, JSONObject defValue) {
    if (jsonObject != null && !StringUtils.isEmpty(key) && jsonObject.has(key)) {
      return jsonObject.optJSONObject(key);
    }
    return defValue;
  }

  @Override
  public void removeInterceptor() {
    Logger.i(TAG, "removePreloadCacheInterceptor");
    PreFetchCacheInterceptor preLoadInterceptor = PreFetchCacheInterceptor.getInstance();
    preLoadInterceptor.clearCache();
    RetrofitUtils.removeInterceptor(preLoadInterceptor);
  }

  /**
   * An empty category counts as home, so a launch that names no category is still prefetched.
   */
  private boolean isHomeCategory(String categoryId) {
    return TextUtils.isEmpty(categoryId)
        || TextUtils.equals(categoryId, "xg_tv_feed")
        || TextUtils.equals(categoryId, "xg_tv_immersive_feed");
  }

  /**
   * Non-home categories return before anything is registered. An empty pending activity name means
   * the process was started by a non-Activity component; that case is reported with state -10. The
   * interceptor is added on the calling thread before the background fetch starts.
   */
  @Override
  public void preloadHomeData() {
    String categoryId = SceneDetectUtils.getCategoryId();
    String componentName = SceneDetectUtils.getPendingActivityName();
    String activityComponentName = SceneDetectUtils.getLaunchActivityName();
    boolean coldLaunch = SceneDetectUtils.getSchemaUri() != null && isHomeCategory(categoryId);
    int coldLaunchState = coldLaunch ? 1 : 0;
    if (!isHomeCategory(categoryId)) {
      Logger.w(TAG, "preloadHomeData finish not home category, now categoryId= " + categoryId);
      return;
    }
    Logger.w(TAG, "preloadHomeData componentName= " + activityComponentName);
    if (TextUtils.isEmpty(componentName)) {
      Logger.w(TAG, "preloadHomeData componentName is not an Activity " + activityComponentName);
      reportPreloadHost(-10, "非冷启，被其他组件后台拉活 componentName = " + activityComponentName,
          coldLaunchState);
      return;
    }

    PreFetchCacheInterceptor interceptor = PreFetchCacheInterceptor.getInstance();

    // Only a cold launch (schema URI present and home category) marks the interceptor as launched.
    if (coldLaunch) {
      interceptor.markLaunched();
    }
    RetrofitUtils.addInterceptor(interceptor);
    TTExecutors.getIOThreadPool().execute(() -> doPreload(coldLaunch));
  }

  /**
   * Runs on an IO pool thread; coldLaunch only feeds the launch_state of reported events.
   */
  private void doPreload(boolean coldLaunch) {
    if (Logger.debug()) {
      Logger.d(TAG, "preloadHomeData start");
    }
    if (!NetworkUtils.isNetworkAvailable(BaseApplication.getInst())) {
      Logger.e(TAG, "preloadHomeData finish Network disable ");
      // With no network the interceptor is removed, because no prefetched response will ever
      // arrive for it to serve.
      removeInterceptor();
      return;
    }
    JSONObject config = getPreloadConfig();
    // Used when the config has no path.
    String defaultPath = "/video/app/stream/v51/";
    String path = JsonUtils.queryString(config, "path", defaultPath);
    UrlBuilder builder = new UrlBuilder(buildHttpsUrl(path));
    buildRequestParams(builder, config);
    String url = builder.build();
    Map<String, String> headers = new HashMap<>(16);
    // Tags the request as a prefetch.
    headers.put("PRE_FETCH_XG", "1");
    // Token headers are added only when the channel does not hide login.
    if (!ChannelConfig.hideLogin) {
      TokenHeaderHelper.fillTokenHeaders(headers, config);
    }
    try {
      if (Logger.debug()) {
        Logger.d(TAG, "url params =" + builder.getParams());
      }
      String result =
          null;
      // Reported before the request is sent, so it counts attempts whether or not the fetch later
      // succeeds.
      reportPreloadTrack(coldLaunch ? 1 : 0);
      SsResponse<String> response = NetworkUtilsCompat2
          .getResponseNoRetry(10240000, url, true,
              headers);
      // Only a successful response is stored; a failed or null one leaves the interceptor
      // registered with nothing to serve.
      if (response != null && response.isSuccessful()) {
        PreFetchCacheInterceptor.getInstance().insertRetryResponse(response);
      }
      result = response == null ? null : response.body();
      if (TextUtils.isEmpty(result)) {
        Logger.e(TAG, "NetworkUtilsCompat#executeGet result is null ");
      } else {
        //进行封面预加载
        if (AppSettings.getInstance().preloadCoverOnHost.enable()) {
          // Covers are preloaded from the raw body only when it is non-empty and the setting is
          // on.
          CoverPreloader.preloadCover(result);
        }
      }
    } catch (Exception e) {
      // Any exception removes the interceptor and reports preload_host with state 0.
      removeInterceptor();
      Logger.e(TAG, "NetworkUtilsCompat#executeGet error ", e);
      reportPreloadHost(0, "executeGet error " + e, coldLaunch ? 1 : 0);
    }
  }
  /**
   * State codes used in this class are -10 for a launch by a non-Activity component and 0 for a
   * request error.
   */
  private static void reportPreloadHost(int state, String reason, int launchState) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("state", state);
      jsonObject.put("reason", reason);
      jsonObject.put("launch_state", launchState);
    } catch (JSONException ignore) {
    }
    AppLogNewUtils.onEventV3("preload_host", jsonObject);
  }
  private static void reportPreloadTrack(int launchState) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("preload_event", 0);
      jsonObject.put("launch_state", launchState);
    } catch (JSONException ignore) {
    }
    AppLogNewUtils.onEventV3("preload_track", jsonObject);
  }

  /**
   * Runs only with enableOpenApi on, and needs a non-empty category and groupId. content_id and
   * content_type are added when the launch category is empty and the request category is a home
   * feed, when both categories are equal, when the launch is xg_tv_feed but the request fell back
   * to xg_tv_immersive_feed, or when the launch is exit_popup.
   */
  private void insertOpenApiParams(String category, UrlBuilder builder, JSONObject config) {
    if (AppSettings.getInstance().enableOpenApi.enable()) {
      String groupId = SceneDetectUtils.getGroupId();
      String categoryId = SceneDetectUtils.getCategoryId();
      int contentType = SceneDetectUtils.getContentType();
      //向open api 预加载相关参数上插入直达内容的参数
      if (TextUtils.isEmpty(category) || TextUtils.isEmpty(groupId) || builder == null) {
        Logger.i(TAG, "tryInsertOpenApi none insert");
        return;
      }

      if (Logger.debug()) {
        Logger.d(TAG, "tryInsertOpenApi firstComponentName= " + SceneDetectUtils.getLaunchActivityName());
        Logger.d(TAG, "tryInsertOpenApi firstActivityUri groupId = " + groupId + " categoryId= " + categoryId);
      }
      if ((TextUtils.isEmpty(categoryId) && ("xg_tv_feed".equals(category)
          || "xg_tv_immersive_feed".equals(category)))
          || (!TextUtils.isEmpty(category) && (category.equals(categoryId) || ("xg_tv_feed".equals(categoryId) && "xg_tv_immersive_feed".equals(category))))
          || (!TextUtils.isEmpty(categoryId) && "exit_popup".equals(categoryId))
      ) {
        //允许插入
        builder.addParam("content_id", groupId);

        // Without a schema URI, content_type comes from the config (default 0); with one, from the
        // detected scene.
        int inputType = SceneDetectUtils.getSchemaUri() == null ? JsonUtils.queryInt(config, "content_type", 0) : contentType;
        builder.addParam("content_type",
            inputType);
        Logger.i(TAG, "content_type " + " insert contentType");
        Logger.i(TAG, "tryInsertOpenApi " + " insert success");
      }
    } else {
      Logger.i(TAG, "tryInsertOpenApi none insert");
    }
  }

  private static class HomeDataPreloaderHolder {
    static final HomePreloadService instance = new HomeDataPreloader();
  }
}
