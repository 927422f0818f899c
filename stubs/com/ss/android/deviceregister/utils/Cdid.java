/* Stand-in for the outside SDK class com.ss.android.deviceregister.utils.Cdid (a random client id made once and kept in prefs); only the members this project calls. */
package com.ss.android.deviceregister.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ss.android.deviceregister.base.b;

import java.util.UUID;

public final class Cdid {
    private static volatile String sCdid;

    private Cdid() {
    }

    public static String get(Context context) {
        String v = sCdid;
        if (!TextUtils.isEmpty(v) || context == null) {
            return v;
        }
        synchronized (Cdid.class) {
            if (TextUtils.isEmpty(sCdid)) {
                SharedPreferences sp = context.getSharedPreferences(b.a(), Context.MODE_PRIVATE);
                String stored = sp.getString("cdid", "");
                if (TextUtils.isEmpty(stored)) {
                    stored = UUID.randomUUID().toString();
                    sp.edit().putString("cdid", stored).apply();
                }
                sCdid = stored;
            }
            return sCdid;
        }
    }
}
