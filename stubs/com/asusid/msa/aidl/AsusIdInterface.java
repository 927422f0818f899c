/* Stand-in for the outside vendor AIDL interface com.asusid.msa.aidl.AsusIdInterface (client side of the device OAID service: getOaid, and Stub.asInterface to wrap a bound binder); only the members this project calls. */
package com.asusid.msa.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AsusIdInterface extends IInterface {
    String getOaid() throws RemoteException;

    abstract class Stub extends Binder implements AsusIdInterface {
        /** AIDL convention: the descriptor is the interface's full name. */
        static final String DESCRIPTOR = "com.asusid.msa.aidl.AsusIdInterface";
        /** getOaid is taken to be the service's first call. */
        static final int TRANSACTION_getOaid = IBinder.FIRST_CALL_TRANSACTION;

        /** The local implementation when the binder is in this process, else a proxy that transacts; null for null. */
        public static AsusIdInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AsusIdInterface) {
                return (AsusIdInterface) local;
            }
            return new Proxy(binder);
        }

        private static class Proxy implements AsusIdInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getOaid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getOaid, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
