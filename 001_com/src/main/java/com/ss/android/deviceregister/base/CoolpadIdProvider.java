/*
 * Supplies the oaid on one vendor's devices, first from a global system setting and, when that is
 * empty or unreadable, by binding the vendor's id service through the IdProvider template. The
 * context stored at construction is used only by the converter, to pass this app's package name to
 * the service. getIdInfo itself works with the context it is handed.
 */
package com.ss.android.deviceregister.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.coolpadid.aidl.CoolpadIdInterface;

final class CoolpadIdProvider extends IdProvider<CoolpadIdInterface> {
    /**
     * Captured by the converter so the service call can include this app's package name.
     */
    final Context context;

    CoolpadIdProvider(Context context) {
        super("com.coolpad.deviceidsupport");
        this.context = context;
    }

    @Override
    public IdInfo getIdInfo(Context context) {
        // The system setting is checked first; the service is bound only if it has no id.
        try {
            // Settings.Global is only available from API 17, so older devices go straight to the
            // bound service.
            if (Build.VERSION.SDK_INT >= 17) {
                String id = Settings.Global.getString(context.getContentResolver(),
                        "coolos.oaid");
                // A null or empty setting falls through to the service rather than producing an
                // IdInfo with no id.
                if (!TextUtils.isEmpty(id)) {
                    IdInfo info = new IdInfo();
                    info.id = id;
                    return info;
                }
            }
        } catch (Throwable ignored) {
        }
        // Also reached when the settings read throws, because that exception is swallowed above.
        return super.getIdInfo(context);
    }

    @Override
    protected IdFetcher.Converter<CoolpadIdInterface, String> createConverter() {
        return new IdFetcher.Converter<CoolpadIdInterface, String>() {
            @Override
            public String extractId(CoolpadIdInterface service) throws RemoteException {
                // This service's getOaid takes the caller's package name as its argument.
                return (service == null) ? null : service.getOaid(context.getPackageName());
            }

            @Override
            public CoolpadIdInterface asInterface(IBinder binder) {
                return CoolpadIdInterface.Stub.asInterface(binder);
            }
        };
    }

    @Override
    protected Intent buildIntent(Context context) {
        Intent i = new Intent();
        i.setComponent(new ComponentName("com.coolpad.deviceidsupport",
                "com.coolpad.deviceidsupport.DeviceIdService"));
        return i;
    }

}
