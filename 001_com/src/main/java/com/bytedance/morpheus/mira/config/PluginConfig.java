/*
 * Data holder for one plugin entry from the server config response. PluginConfigParser fills it,
 * and PluginConfigManager reads it to decide whether to uninstall, skip or download a plugin. Its
 * string form is built for logging.
 */
package com.bytedance.morpheus.mira.config;

import java.util.List;

public class PluginConfig {
    public String packageName;
    public int versionCode;
    public String url;
    public String md5;
    public int order;
    public boolean isOffline;
    public boolean isRevert;
    public boolean isWifiOnly;
    public int clientVersionMin;
    public int clientVersionMax;
    /**
     * Manager code recognises values 0 to 3: 3 is deferred, 0 and 1 are downloaded, and 2 goes
     * through the pre-download path.
     */
    public int downloadType;
    public List<String> backupUrlList;
    public String ruleType;

    @Override
    public String toString() {
        // backupUrlList must be non-null here. parseConfig always assigns a list, but an instance
        // built some other way needs the list set first.
        return "packageName:" + packageName
                + ",versionCode:" + versionCode
                + ",url:" + url
                + ",md5:" + md5
                + ",order:" + order
                + ",isOffline:" + isOffline
                + ",isRevert:" + isRevert
                + ",isWifiOnly:" + isWifiOnly
                + ",clientVersionMin:" + clientVersionMin
                + ",clientVersionMax:" + clientVersionMax
                + ",downloadType:" + downloadType
                + ",backupUrlList:" + backupUrlList.toString()
                + ",ruleType:" + ruleType;
    }
}
