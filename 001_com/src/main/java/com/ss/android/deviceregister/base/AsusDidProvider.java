/*
 * Reads the oaid from a vendor service bound over AIDL by filling in the two hooks of IdProvider.
 * buildIntent names the component to bind, and the converter turns the binder into the typed
 * interface and asks it for the id. IdFetcher carries out the bind-and-query sequence between the
 * two.
 */
package com.ss.android.deviceregister.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.asusid.msa.aidl.AsusIdInterface;

final class AsusDidProvider extends IdProvider<AsusIdInterface> {
    AsusDidProvider() {
        // This package name is what IdProvider passes to SupportChecker when deciding whether the
        // provider can be used.
        super("com.asus.msa.SupplementaryDID");
    }

    @Override
    protected IdFetcher.Converter<AsusIdInterface, String> createConverter() {
        return new IdFetcher.Converter<AsusIdInterface, String>() {
            @Override
            public String extractId(AsusIdInterface service) throws RemoteException {
                // A null service gives a null id, which IdProvider then turns into a null IdInfo.
                return (service == null) ? null : service.getOaid();
            }

            @Override
            public AsusIdInterface asInterface(IBinder binder) {
                return AsusIdInterface.Stub.asInterface(binder);
            }
        };
    }

    @Override
    protected Intent buildIntent(Context context) {
        Intent i = new Intent();
        i.setAction("com.asus.msa.action.ACCESS_DID");
        i.setComponent(new ComponentName("com.asus.msa.SupplementaryDID", "com.asus.msa.SupplementaryDID.SupplementaryDIDService"));
        return i;
    }
}
