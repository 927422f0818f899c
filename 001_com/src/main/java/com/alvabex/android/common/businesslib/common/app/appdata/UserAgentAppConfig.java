/*
 * Supplies app-wide configuration as a BaseAppData subclass whose lifecycle and settings overrides
 * only delegate to the superclass, so its own behavior is getUserAgent, which tags the system HTTP
 * agent with the app version.
 */
package com.alvabex.android.common.businesslib.common.app.appdata;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.common.utility.StringUtils;
import com.alvabex.android.common.businesslib.common.app.BaseAppData;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.ss.android.common.applog.AppLog;

import org.json.JSONObject;

public class UserAgentAppConfig extends BaseAppData {
    public UserAgentAppConfig(String sAppKey) {
        super(sAppKey);
    }

    /**
     * Casts the shared BaseAppData instance, so it throws ClassCastException if the installed
     * instance is a different subclass.
     */
    public static UserAgentAppConfig getInstance() {
        return (UserAgentAppConfig) BaseAppData.inst();
    }

    @Override
    protected void initAppData(Context context) {
        super.initAppData(context);
    }

    @Override
    protected void loadSettings(SharedPreferences sp) {
        super.loadSettings(sp);
    }

    @Override
    protected void saveSettings(SharedPreferences.Editor editor) {
        super.saveSettings(editor);
    }

    @Override
    public void refreshLocationOnResume(Activity activity) {
        super.refreshLocationOnResume(activity);
    }

    @Override
    public boolean updateSettings(JSONObject data) {
        return super.updateSettings(data);
    }

    /**
     * Appends the app version to the system user agent, if a version is known.
     */
    public String getUserAgent() {
        String userAgent = System.getProperty("http.agent");
        // A null or empty system agent is returned as is, without a version suffix.
        if (StringUtils.isEmpty(userAgent)) {
            return userAgent;
        }
        // The custom version set through AppLog wins, and the application's own version is only
        // the fallback. Example: agent "Dalvik/2.1.0" with version "1.2.3" gives "Dalvik/2.1.0
        // XSG/1.2.3".
        String version = AppLog.getCustomVersion();
        if (StringUtils.isEmpty(version)) {
            version = BaseApplication.getInst().getVersion();
        }
        if (StringUtils.isEmpty(version)) {
            return userAgent;
        }
        return userAgent + " XSG/" + version;
    }

}
