/* Stand-in for the outside SDK class com.ss.android.deviceregister.base.IdFetcher (binds a vendor id service and reads one value from it); only the members this project's providers use. */
package com.ss.android.deviceregister.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class IdFetcher<SERVICE, RESULT> {
    private static final long BIND_TIMEOUT_MS = 3000;

    interface Converter<S, R> {
        R extractId(S service) throws RemoteException;

        S asInterface(IBinder binder);
    }

    private final Context context;
    private final Intent intent;
    private final Converter<SERVICE, RESULT> converter;

    IdFetcher(Context context, Intent intent, Converter<SERVICE, RESULT> converter) {
        this.context = context;
        this.intent = intent;
        this.converter = converter;
    }

    /**
     * Binds the service, waits up to 3 s for the connection and reads the value. Returns null on
     * the main thread (the connection callback needs it free), on bind failure or on timeout.
     */
    RESULT fetch() {
        if (context == null || intent == null || converter == null) {
            return null;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return null;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final IBinder[] binder = new IBinder[1];
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                latch.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        boolean bound = false;
        try {
            bound = context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
            if (!bound) {
                return null;
            }
            if (!latch.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS) || binder[0] == null) {
                return null;
            }
            SERVICE service = converter.asInterface(binder[0]);
            return converter.extractId(service);
        } catch (Throwable t) {
            return null;
        } finally {
            if (bound) {
                try {
                    context.unbindService(conn);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
