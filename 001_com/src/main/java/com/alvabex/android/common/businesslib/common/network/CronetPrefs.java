/*
 * Lazily opens the cronet_config shared preferences and caches them, so later calls return the
 * cached instance.
 */
package com.alvabex.android.common.businesslib.common.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.pluto.Pluto;

public class CronetPrefs {
	private static SharedPreferences prefs;

	public static SharedPreferences getPrefs() {
		if (prefs == null) {
			// Multi-process mode is requested from API 11 on, where that flag exists.
			prefs = Pluto.getSharedPreferences(BaseApplication.getInst(),
					"cronet_config",
					Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		}
		return prefs;

	}
}
