/*
 * Supplies app identity, version, A/B and device fields to the Cronet network plugin and forwards
 * its monitor events to the app's monitor logger. tryLoadCronet checks settings and plugin
 * installation first. It then registers the single instance with the plugin's two manager classes
 * by reflection, either inline or on a ThreadPlus worker. Success is recorded in a shared volatile
 * flag.
 */
package com.alvabex.android.common.businesslib.common.network;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.concurrent.ThreadPlus;
import com.bytedance.common.utility.reflect.Reflect;
import com.bytedance.frameworks.baselib.network.http.cronet.ICronetDepend;
import com.bytedance.ttnet.config.AppConfig;
import com.bytedance.ttnet.cronet.AbsCronetDependAdapter;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.misc.DevConfig;
import com.alvabex.android.common.businesslib.common.monitor.MonitorLogger;
import com.alvabex.android.common.businesslib.plugin.XGPluginHelper;
import com.ss.android.common.applog.AppLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XGCronetDependAdapter extends AbsCronetDependAdapter {
	/**
	 * Volatile so that a load finished on a worker thread is seen by callers on other threads.
	 */
	static volatile boolean cronetLoaded = false;

	public static boolean isCronetLoaded() {
		return cronetLoaded;
	}

	public static XGCronetDependAdapter instance = new XGCronetDependAdapter();

	/**
	 * Returns true at once if already loaded, and false if Cronet is disabled in settings or the
	 * plugin is absent.
	 */
	public static boolean tryLoadCronet() {
		if (cronetLoaded)
			return true;
		if (!AppSettings.getInstance().cronetEnabled.enable())
			return false;
		if (!XGPluginHelper.isCronetInstalled())
			return false;
		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					// Rechecked inside the task because an async run may start after another call
					// has already succeeded.
					if (cronetLoaded)
						return;
					// Registers this adapter with the Cronet plugin via reflection
					Reflect.on("org.chromium.CronetDependManager").call("inst").call("setAdapter", new Class[] { ICronetDepend.class }, instance);
					Reflect.on("org.chromium.CronetAppProviderManager").call("inst").call("setAdapter", new Class[] { Object.class }, instance);
					// Set only after both adapters are registered. A reflection failure leaves it
					// false, so a later call tries again.
					cronetLoaded = true;
					if (Logger.debug()) {
						// Debug builds also clear the force-not-use switch before Cronet is forced
						// on.
						AppConfig.getInstance(BaseApplication.getInst()).setForceNotUseCronet(false);
					}
					AppConfig.getInstance(BaseApplication.getInst()).setForceUseCronet(true);
				} catch (Throwable t) {
					Logger.w("CronetDependAdapter", "load CronetDependManager exception: " + t);
				}
			}
		};
		if (AppSettings.getInstance().asyncLoadCronetPlugin.enable()) {
			ThreadPlus.submitRunnable(run);
		} else {
			run.run();
		}
		// With async loading, this reads the flag before the worker has necessarily run, so a call
		// may return false even though the load later succeeds.
		return cronetLoaded;
	}

	private XGCronetDependAdapter() {
	}

	@Override
	public void sendAppMonitorEvent(String json, String logType) {
		try {
			if (Logger.debug()) {
				Logger.d("CronetDependAdapter", "Get monitor json = " + json + " logType = " + logType);
			}
			// The monitor payload arrives as JSON text; a parse or logging failure is swallowed.
			MonitorLogger.sendMonitorLog(logType, new JSONObject(json));
		} catch (Throwable e) {

		}
	}

	@Override
	public boolean loggerDebug() {
		// Debug logging is on when either the logger or the app's dev config is in debug mode.
		return Logger.debug() || DevConfig.isDebugMode();
	}

	@Override
	public String getIId() {
		return AppLog.getInstallId();
	}

	@Override
	public String getDeviceId() {
		return AppLog.getServerDeviceId();
	}

	@Override
	public String getUserId() {
		return AppLog.getUserId();
	}

	@Override
	public String getAppId() {
		// Numeric ids and version codes are turned into text with String.valueOf, as in the
		// version getters below.
		return String.valueOf(AppLog.getAppId());
	}

	@Override
	public String getAppName() {

		return BaseApplication.getInst().getAppName();

	}

	@Override
	public String getChannel() {

		return BaseApplication.getInst().getChannel();

	}

	@Override
	public String getVersionCode() {
		return String.valueOf(BaseApplication.getInst().getVersionCode());
	}

	@Override
	public String getVersionName() {

		return BaseApplication.getInst().getVersion();

	}

	@Override
	public String getUpdateVersionCode() {

		return String.valueOf(BaseApplication.getInst().getUpdateVersionCode());

	}

	@Override
	public String getManifestVersionCode() {
		return String.valueOf(BaseApplication.getInst().getManifestVersionCode());
	}

	@Override
	public String getAbVersion() {
		return BaseApplication.getInst().getAbVersion();
	}

	@Override
	public String getAbClient() {
		return BaseApplication.getInst().getAbClient();
	}

	@Override
	public String getAbFlag() {
		return String.valueOf(BaseApplication.getInst().getAbFlag());
	}

	@Override
	public String getAbFeature() {
		return BaseApplication.getInst().getAbFeature();
	}

	@Override
	public String getUUID() {
		return BaseApplication.getInst().getDeviceId_2();
	}

	@Override
	public String getOpenUdid() {
		Map<String, String> ssIds = new HashMap<>();
		// Fills a map with AppLog's ids, then returns an empty string rather than null when no
		// openudid is present.
		AppLog.getSSIDs(ssIds);
		String openudid = ssIds.get("openudid");
		return StringUtils.isEmpty(openudid) ? "" : openudid;
	}

	@Override
	public String getBypassBOEJSON() {
		return super.getBypassBOEJSON();
	}

	@Override
	public String getGetDomainDefaultJSON() {
		// No default domain JSON is supplied.
		return null;
	}
}
