/*
 * Registers the owner's BetterLocationListener with the system LocationManager for
 * network-provider updates, at most every 600000 ms (ten minutes) and only after 30 m of movement.
 * Running on the looper thread means updates arrive on that thread. It also assigns
 * locationManager, which stop needs to remove the listener. When the network provider is off,
 * nothing is registered.
 */
package com.selnevan.ello.ngn.cache;

import android.content.Context;
import android.location.LocationManager;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;

final class LocationUpdateRegistrar implements Runnable {
    final LocationLooperTask owner;
    LocationUpdateRegistrar(final LocationLooperTask looperTask) {
        owner = looperTask;
    }
    @Override
    public void run() {
        owner.owner.locationManager = (LocationManager) NgnAppInfo.getContext().getSystemService(Context.LOCATION_SERVICE);
        // getting network status
        boolean isNetworkEnabled = owner.owner.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (isNetworkEnabled) {
            owner.owner.locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    600000L,
                    30.0F, owner.owner.locationListener);
        } else {
            // no network provider is enabled
            DebugLog.logInfo("SmartChat:NgnLocationService", "registerForLocationChange NETWORK_PROVIDER &  GPS_PROVIDER are not enabled");
        }
    }
}
