/*
 * Builds the JSON request bodies sent to the plugin config server and parses its entries into
 * PluginConfig. Both builders describe plugins through pluginToJson, so they share the same fields
 * and differ only in the "auto_request" flag and in covering all installed plugins or one named
 * plugin. PluginConfigManager calls a builder before each post and parseConfig on each element of
 * the response's "plugin" array.
 */
package com.bytedance.morpheus.mira.config;

import android.text.TextUtils;

import com.bytedance.mira.Mira;
import com.bytedance.mira.plugin.Plugin;
import com.bytedance.mira.plugin.PluginManager;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 解析器，负责请求构造和 PluginConfig 解析。
 */
class PluginConfigParser {

    // ── 请求构造 ──────────────────────────────────────────────

    /**
     * 构造全量拉取请求（自动请求时使用）。
     */
    static byte[] buildAllPluginsRequest() throws JSONException {
        JSONObject did = new JSONObject();
        JSONArray requestPlugin = buildInstalledPluginsArray();
        // The "plugin" key is always sent; with no installed plugins it holds an empty array.
        JSONArray requestPluginArray = requestPlugin != null ? requestPlugin : new JSONArray();
        did.put("plugin", requestPluginArray);
        did.put("auto_request", true);
        // getBytes() with no charset uses the platform default encoding.
        return did.toString().getBytes();
    }

    /**
     * 构造单插件拉取请求。
     */
    static byte[] buildPluginRequest(String pluginName) throws JSONException {
        // Gives null for an empty name or a plugin Mira does not know. FetchTask treats null as a
        // failed attempt.
        if (TextUtils.isEmpty(pluginName)) {
            return null;
        }
        JSONObject did = new JSONObject();
        JSONArray requestPluginArray = new JSONArray();
        Plugin plugin = Mira.getPlugin(pluginName);
        if (plugin != null) {
            requestPluginArray.put(pluginToJson(plugin));
        } else {
            return null;
        }
        did.put("plugin", requestPluginArray);
        did.put("auto_request", false);
        return did.toString().getBytes();
    }

    // ── JSON 解析 ──────────────────────────────────────────────

    /**
     * 将单个插件配置 JSON 对象解析为 PluginConfig。
     */
    static PluginConfig parseConfig(JSONObject config) throws JSONException {
        PluginConfig pluginConfig = new PluginConfig();
        // Missing keys get org.json defaults: "" for strings, 0 for ints and false for booleans
        // unless a fallback is given. The keys are read as written, including "Order".
        pluginConfig.packageName = config.optString("packagename");
        pluginConfig.versionCode = config.optInt("versioncode");
        pluginConfig.url = config.optString("url");
        pluginConfig.md5 = config.optString("md5");
        pluginConfig.order = config.optInt("Order");
        pluginConfig.isOffline = config.optBoolean("offline");
        pluginConfig.isRevert = config.optBoolean("revert");
        // Wi-Fi-only defaults to true, so an entry without the flag is restricted to Wi-Fi on auto
        // requests.
        pluginConfig.isWifiOnly = config.optBoolean("wifionly", true);
        pluginConfig.clientVersionMin = config.optInt("clientversion_min", 0);
        pluginConfig.clientVersionMax = config.optInt("clientversion_max", Integer.MAX_VALUE);
        pluginConfig.downloadType = config.optInt("download_type", 0);
        // Both a missing bound and an explicit 0 mean no upper bound. For example,
        // clientversion_max 0 becomes Integer.MAX_VALUE.
        if (pluginConfig.clientVersionMax == 0) {
            pluginConfig.clientVersionMax = Integer.MAX_VALUE;
        }

        // Always non-null, even without backup URLs. An element that getString cannot read throws,
        // and the caller skips the entry.
        pluginConfig.backupUrlList = new LinkedList<>();
        JSONArray backupUrls = config.optJSONArray("backup_urls");
        if (backupUrls != null && backupUrls.length() > 0) {
            for (int i = 0; i < backupUrls.length(); i++) {
                pluginConfig.backupUrlList.add(backupUrls.getString(i));
            }
        }
        pluginConfig.ruleType = config.optString("rule_type");
        return pluginConfig;
    }

    // ── 内部辅助 ──────────────────────────────────────────────

    private static JSONArray buildInstalledPluginsArray() {
        List<Plugin> allPlugin = PluginManager.getInstance().listPlugins();
        // Null tells buildAllPluginsRequest to send an empty array.
        if (allPlugin == null || allPlugin.isEmpty()) {
            return null;
        }
        JSONArray requestPlugin = new JSONArray();
        Plugin tempPlugin;
        for (Object aAllPlugin : allPlugin) {
            tempPlugin = (Plugin) aAllPlugin;
            // Null plugins and plugins that fail to serialise are left out instead of failing the
            // whole request.
            if (tempPlugin == null) {
                continue;
            }
            try {
                JSONObject plugin = pluginToJson(tempPlugin);
                requestPlugin.put(plugin);
            } catch (JSONException ignored) {
            }
        }
        return requestPlugin;
    }

    private static JSONObject pluginToJson(Plugin plugin) throws JSONException {
        JSONObject did = new JSONObject();
        // putOpt skips a null value, so a plugin without a package name omits that key.
        did.putOpt("packagename", plugin.mPackageName);
        did.putOpt("versioncode", plugin.mVersionCode);
        did.putOpt("maxversion", plugin.mMaxVersionCode);
        did.putOpt("minversion", plugin.mMinVersionCode);
        return did;
    }
}
