/*
 * Reads the oaid by binding a vendor's device id service through the IdProvider template. This
 * subclass only names the service by package and class and adapts the binder to a typed interface
 * whose getOaid takes no arguments.
 */
package com.ss.android.deviceregister.base;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.zuiid.aidl.ZuiIdInterface;

final class ZuiIdProvider extends IdProvider<ZuiIdInterface> {
    ZuiIdProvider() {
        // This matches the package used in buildIntent and is what IdProvider passes to
        // SupportChecker.
        super("com.zui.deviceidservice");
    }

    @Override
    protected IdFetcher.Converter<ZuiIdInterface, String> createConverter() {
        return new IdFetcher.Converter<ZuiIdInterface, String>() {
            @Override
            public String extractId(ZuiIdInterface service) throws RemoteException {
                return (service == null) ? null : service.getOaid();
            }

            @Override
            public ZuiIdInterface asInterface(IBinder binder) {
                return ZuiIdInterface.Stub.asInterface(binder);
            }
        };
    }

    @Override
    protected Intent buildIntent(Context context) {
        Intent i = new Intent();
        i.setClassName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService");
        return i;
    }

}
