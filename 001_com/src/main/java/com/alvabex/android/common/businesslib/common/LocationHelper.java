/*
 * Reads the network provider's last known location into a shared volatile field. It stops at the
 * first check that fails: the coarse-location permission, then the risk guard, then a missing
 * LocationManager.
 */
package com.alvabex.android.common.businesslib.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;
import com.alvabex.android.tv.hook.GrRiskGuard;

/**
 * The device's last known coarse (network) location, refreshed on each activity resume
 * (BaseAppData). Nothing is read before the privacy agreement or without the location permission.
 */
public class LocationHelper {
    private static volatile Location lastLocation;

    public static void tryRefreshLocation() {
        Context context = MainThreadHandler.getAppContext();
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A failed risk check is reported before returning, so each refresh attempt is counted.
        if (!GrRiskGuard.isRiskFree()) {
            GrRiskGuard.reportRisk();
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Any exception from the read is swallowed, and the stored value stays as it was.
        try {
            Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // A null result leaves the previous location in place, so a provider with no fix never
            // clears it.
            if (location != null) {
                lastLocation = location;
            }
        } catch (Throwable ignored) {
        }
    }
}
