/*
 * Template for providers that obtain an id by binding a service. Subclasses supply the Intent and
 * a converter, and getIdInfo hands both to IdFetcher, whose result becomes an IdInfo. Support is
 * decided through a LazyCall that runs SupportChecker.check with serviceName.
 */
package com.ss.android.deviceregister.base;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ss.android.deviceregister.utils.LazyCall;

abstract class IdProvider<SERVICE> implements IdSupplier {
    final String serviceName;
    IdProvider(String service) {
        this.serviceName = service;
    }
    @Override
    public boolean isSupported(Context context) {
        if (context == null) {
            return false;
        }
        return availabilityChecker.get(context);
    }

    /**
     * compute reads serviceName when it runs, not when this field is initialized, so it sees the
     * value set in the constructor; args[0] must be the Context passed by isSupported.
     */
    private LazyCall<Boolean> availabilityChecker = new LazyCall<Boolean>() {
        @Override
        protected Boolean compute(Object... args) {
            return SupportChecker.check((Context) args[0], serviceName);
        }
    };

    @Override
    public IdInfo getIdInfo(Context context) {
        Intent intent = buildIntent(context);
        IdFetcher.Converter<SERVICE, String> converter = createConverter();
        IdFetcher fetcher = new IdFetcher(context, intent, converter);
        // The converter fixes the id type as String, which is why this cast holds.
        String id = (String) fetcher.fetch();
        return toIdInfo(id);
    }

    private IdInfo toIdInfo(String id) {
        // Null or empty ids give null, so callers get no IdInfo rather than one with a blank id.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        IdInfo info = new IdInfo();
        info.id = id;
        return info;
    }

    protected abstract Intent buildIntent(Context context);

    protected abstract IdFetcher.Converter<SERVICE, String> createConverter();
}
