/*
 * Binder interface for asking another process for an identifier string and a tracking-limited
 * flag. asInterface returns the local object when the binder lives in this process and otherwise
 * wraps it in a proxy. The proxy writes the interface token and sends transaction code 1 or 2; the
 * stub's onTransact checks that token, runs the matching method and writes the reply in the order
 * the proxy reads it. Both sides therefore must use the same descriptor string and codes.
 */
package com.velraria.identifier.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OpenDeviceIdentifierService extends IInterface {
    String getOaid() throws RemoteException;

    boolean isTrackingLimited() throws RemoteException;

    abstract class OpenDeviceIdentifierStub extends Binder implements OpenDeviceIdentifierService {
        public static OpenDeviceIdentifierService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface(
                "com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
            // A binder from another process yields no local object here, so calls go through the
            // proxy that marshals them into parcels.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof OpenDeviceIdentifierService)) {
                return new OpenDeviceIdentifierProxy(binder);
            }
            return (OpenDeviceIdentifierService) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Code 1 answers getOaid, code 2 answers isTrackingLimited, the third code handled
            // here only replies with the descriptor, and any other code goes to Binder's default
            // handling.
            if (i != 1) {
                if (i != 2) {
                    if (i != 1598968902) {
                        return super.onTransact(i, parcel, parcel2, i2);
                    }
                    parcel2.writeString("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                    return true;
                }
                parcel.enforceInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                boolean isTrackingLimited = isTrackingLimited();
                parcel2.writeNoException();
                // The flag travels as an int, 1 for true and 0 for false, and the proxy reads any
                // non-zero value back as true.
                parcel2.writeInt(isTrackingLimited ? 1 : 0);
                return true;
            }
            parcel.enforceInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
            String oaid = getOaid();
            parcel2.writeNoException();
            parcel2.writeString(oaid);
            return true;
        }

        public static OpenDeviceIdentifierService getDefaultImpl() {
            return OpenDeviceIdentifierProxy.sDefaultImpl;
        }

        private static class OpenDeviceIdentifierProxy implements OpenDeviceIdentifierService {
            /**
             * When non-null, the proxy methods delegate to it if transact returns false.
             */
            public static OpenDeviceIdentifierService sDefaultImpl;
            private IBinder remote;

            OpenDeviceIdentifierProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getOaid() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                    // A false return from transact with a fallback set delegates to it; otherwise
                    // readException rethrows an exception the remote side wrote before the string
                    // is read.
                    if (!this.remote.transact(1, obtain, obtain2, 0) && OpenDeviceIdentifierStub.getDefaultImpl() != null) {
                        return OpenDeviceIdentifierStub.getDefaultImpl().getOaid();
                    }
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean isTrackingLimited() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                    boolean z = false;
                    if (!this.remote.transact(2, obtain, obtain2, 0) && OpenDeviceIdentifierStub.getDefaultImpl() != null) {
                        return OpenDeviceIdentifierStub.getDefaultImpl().isTrackingLimited();
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
