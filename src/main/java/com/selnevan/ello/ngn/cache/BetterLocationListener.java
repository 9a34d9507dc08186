/*
 * Decides whether each incoming location fix should replace the fix held in
 * NgnLocationService.location, a field that getLocation can also fill from the last known network
 * fix. A fix is stored when none is held yet or when isBetterLocation prefers it. Recency is
 * tested first, with a two-minute window, then accuracy, then whether both fixes come from the
 * same provider. Provider enable, disable and status callbacks do nothing.
 */
package com.selnevan.ello.ngn.cache;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.selnevan.ello.debug.DebugLog;

final class BetterLocationListener implements LocationListener {
    final NgnLocationService owner;
    BetterLocationListener(final NgnLocationService locService) {
        owner = locService;
    }
    @Override
    public void onLocationChanged(final Location location) {
        DebugLog.logInfo("SmartChat:NgnLocationService", "Enter onLocationChanged location " + location);

        boolean isBetter = true;
        if (null != owner.location) {
            isBetter = isBetterLocation(location, owner.location);
        }
        if (isBetter) {
            owner.location = location;
        }
    }

    private boolean isBetterLocation(final Location location, final Location currentBestLocation) {
        DebugLog.logInfo("SmartChat:NgnLocationService", "Enter isBetterLocation");
        boolean isBetterLocation = false;
        if (null == currentBestLocation) {
            DebugLog.logInfo("SmartChat:NgnLocationService", "Exit as  currentBestLocation is null");
            return true;
        }
        // 120000 ms is two minutes, and a fix outside this window in either direction is decided
        // on time alone. A delta of 150000 ms returns true even for a far less accurate fix, and
        // -150000 ms returns false.
        long twoMinutes = 120000L;
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > twoMinutes;
        boolean isSignificantlyOlder = timeDelta < -twoMinutes;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use
        // the new location
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, reject it
        } else {
            if (isSignificantlyOlder) {
                return false;
            }
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                .getAccuracy());
        // The float difference is truncated toward zero, so accuracies of 20.9 and 20.4 m give 0
        // and count as neither more nor less accurate.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // A new fix more than 200 m looser than the stored one can only win by being over two
        // minutes newer.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;


        String newLocProvider = location.getProvider();
        String currentLocProvider = currentBestLocation.getProvider();
        // Two fixes that both lack a provider count as coming from the same provider.
        boolean isFromSameProvider = (newLocProvider == null) ? (currentLocProvider == null) : newLocProvider.equals(currentLocProvider);

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            DebugLog.logInfo("SmartChat:NgnLocationService", "Exit currentBestLocation is isMoreAccurate");
            isBetterLocation = true;
        } else {
            if (isNewer && !isLessAccurate) {
                DebugLog.logInfo("SmartChat:NgnLocationService", "Exit currentBestLocation is isNewer");
                isBetterLocation = true;
            } else {
                if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    DebugLog.logInfo("SmartChat:NgnLocationService", "Exit currentBestLocation is isFromSameProvider");
                    isBetterLocation = true;
                } else {
                    DebugLog.logInfo("SmartChat:NgnLocationService", "Exit isBetterLocation");
                }
            }
        }
        return isBetterLocation;
    }

    @Override
    public void onProviderDisabled(final String provider) {

    }

    @Override
    public void onProviderEnabled(final String provider) {

    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {

    }
}
