/* Stand-in for the outside vendor AIDL interface com.coolpadid.aidl.CoolpadIdInterface (client side of the device OAID service: getOaid, and Stub.asInterface to wrap a bound binder); only the members this project calls. */
package com.coolpadid.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CoolpadIdInterface extends IInterface {
    String getOaid(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements CoolpadIdInterface {
        /** AIDL convention: the descriptor is the interface's full name. */
        static final String DESCRIPTOR = "com.coolpadid.aidl.CoolpadIdInterface";
        /** getOaid is taken to be the service's first call. */
        static final int TRANSACTION_getOaid = IBinder.FIRST_CALL_TRANSACTION;

        /** The local implementation when the binder is in this process, else a proxy that transacts; null for null. */
        public static CoolpadIdInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof CoolpadIdInterface) {
                return (CoolpadIdInterface) local;
            }
            return new Proxy(binder);
        }

        private static class Proxy implements CoolpadIdInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getOaid(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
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
