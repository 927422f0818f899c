package com.bytedance.urgent;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginManager2 {

  private static URLConnection openConfigConnection(URL url) throws IOException {
    if (com.alvabex.android.common.businesslib.common.app.settings.AppSettings.getInstance().enableUrlReplaceHost.enable()) {
      String url2 = com.alvabex.android.common.businesslib.common.network.NetHostUtils.resolveUrl(url.toString(), 0);
      try {
        return new URL(url2).openConnection();
      } catch (Exception e) {
        return url.openConnection();
      }
    }
    return url.openConnection();
  }

  static void requestPlugin(final Context context, String requestString) throws JSONException {
    final PluginRequest request = parsePluginRequest(requestString);
    String url = request == null || TextUtils.isEmpty(request.url) ? "https://" + UrlHelper.getHost() + "/api/plugin/config/v2/" : request.url;
    final String realUrl = url;
    final Map<String, Object> params = HttpUtils.getCommonParams();
    final JSONObject payLoad = buildRequestPayLoad(request);
    if (payLoad == null) {
      return;
    }
    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        HttpUtils.performRequest(realUrl, params, payLoad.toString(), defaultHeaders(), new HttpUtils.ResponseCallback() {

          private final WeakReference<Context> contextRef = new WeakReference<>(context);

          @Override
          public void onResponse(int statusCode, String responseText) {
            HttpUtils.logDebug("VisionStatus: " + statusCode + " , response: " + responseText);
            Context ctx = contextRef.get();
            if (ctx == null) {
              return;
            }
            if (statusCode == 200) {
              if (responseText == null || TextUtils.isEmpty(responseText)) {
                return;
              }
              try {
                JSONObject responseJson = new JSONObject(responseText);
                JSONArray pluginList = responseJson.getJSONObject("data").getJSONArray("plugin");
                if (pluginList.length() > 0) {
                  PluginConfig config = parsePluginConfig(pluginList.getJSONObject(0));
                  String pluginPath = context.getFilesDir().getAbsolutePath() + "/.patchs";
                  File pluginDir = new File(pluginPath);
                  if (!pluginDir.exists()) {
                    pluginDir.mkdirs();
                  }
                  downloadPlugin(config, pluginDir, false);
                }
              } catch (JSONException e) {
              }
            } else if (HttpUtils.isNetworkAvailable(ctx)) {
              HttpUtils.showToastResId(ctx, R.string.service_error_message);
            } else {
              HttpUtils.showToastResId(ctx, R.string.network_error_message);
            }
          }
        }
        );
      }
    }

    );
  }

  private static JSONObject buildRequestPayLoad(PluginRequest request) throws JSONException {
    if (request == null || TextUtils.isEmpty(request.packageName)) {
      return null;
    }

    JSONObject payLoad = new JSONObject();
    JSONArray pluginArray = new JSONArray();

    JSONObject plugin = new JSONObject();
    plugin.putOpt("packagename", request.packageName);
    plugin.putOpt("versioncode", request.versionCode);
    plugin.putOpt("maxversion", request.maxVersion);
    plugin.putOpt("minversion", request.minVersion);
    pluginArray.put(plugin);

    payLoad.put("plugin", pluginArray);
    payLoad.put("auto_request", false);
    return payLoad;
  }

  static Map<String, String> defaultHeaders() {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json; charset=utf-8");

    return headers;
  }

  static void downloadPlugin(final PluginConfig config, File pluginDir, Boolean backup) {
    if (config == null || pluginDir == null) {
      return;
    }

    if (!isInsideDir(pluginDir, new File(pluginDir, config.packageName + ".jar"))
        || !isInsideDir(pluginDir, new File(pluginDir, config.packageName + ".jar.tmp"))) {
      return;
    }

    if (!backup && pluginDir.exists() && pluginDir.listFiles() != null) {
      for (File oldFile : pluginDir.listFiles()) {
        String name = oldFile.getName();
        if ((config.packageName + ".jar").equals(name)) {
          FileStore.delete(oldFile);
        }
      }
    }

    if (new File(pluginDir, config.packageName + ".jar").exists()) {
      return;
    }

    File pluginFile = new File(pluginDir, config.packageName + ".jar.tmp");
    HttpURLConnection urlConnection = null;
    InputStream input = null;
    OutputStream output = null;
    try {
      URL url = new URL(config.url);
      urlConnection = (HttpURLConnection) openConfigConnection(url);
      urlConnection.connect();

      input = new BufferedInputStream(urlConnection.getInputStream());
      output = new FileOutputStream(pluginFile);

      byte data[] = new byte[4096];
      int count;
      while ((count = input.read(data)) != -1) {
        output.write(data, 0, count);
      }
      output.flush();
    } catch (Throwable throwable) {
      FileStore.delete(pluginFile);
    } finally {
      HttpUtils.closeQuietly(output);
      HttpUtils.closeQuietly(input);
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
    if (!pluginFile.exists()) {
      if (!backup) {
        // try the backup urls one after another
        String originUrl = config.url;
        for (String url : config.backupUrls) {
          config.url = url;
          downloadPlugin(config, pluginDir, true);
          if (new File(pluginDir, config.packageName + ".jar").exists()) {
            break;
          }
        }
        config.url = originUrl;
      }
      return;
    }
    String fileMd5 = SignatureChecker.fileMd5(pluginFile);
    if (!TextUtils.equals(fileMd5, config.md5)) {
      FileStore.delete(pluginFile);
      return;
    }
    pluginFile.renameTo(new File(pluginDir, config.packageName + ".jar"));
  }

  private static boolean isInsideDir(File dir, File file) {
    try {
      String base = dir.getCanonicalPath();
      String path = file.getCanonicalPath();
      return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  static PluginConfig parsePluginConfig(JSONObject pluginJson) throws JSONException {
    PluginConfig config = new PluginConfig();

    config.packageName = pluginJson.optString("packagename");
    config.versionCode = pluginJson.optInt("versioncode");
    config.url = UrlHelper.resolveUrl(pluginJson.optString("url"));
    config.md5 = pluginJson.optString("md5");

    config.backupUrls = new LinkedList<>();
    JSONArray urls = pluginJson.optJSONArray("backup_urls");
    if (urls != null && urls.length() > 0) {
      for (int i = 0; i < urls.length(); ++i) {
        config.backupUrls.add(UrlHelper.resolveUrl(urls.getString(i)));
      }
    }
    return config;
  }

  private static PluginRequest parsePluginRequest(String requestString) {
    PluginRequest request = new PluginRequest();
    try {
      JSONObject requestJson = new JSONObject(requestString);

      request.url = UrlHelper.resolveUrl(requestJson.optString("url"));
      request.packageName = requestJson.optString("packagename");
      request.versionCode = requestJson.optLong("versioncode", -1);
      request.maxVersion = requestJson.optLong("maxversion", Integer.MAX_VALUE);
      request.minVersion = requestJson.optLong("minversion", -1);
    } catch (JSONException e) {
      request = null;
    }

    return request;
  }

  private static class PluginRequest {
    public String url;
    public String packageName;
    public long versionCode;
    public long maxVersion;
    public long minVersion;
  }

  private static class PluginConfig {
    public String packageName;
    public int versionCode;
    public String url;
    public String md5;
    public List<String> backupUrls;
  }
}
