/*
 * Service that is started and stopped, exposing location, carrier name and signal level.
 */
package com.selnevan.ello.ngn.api;

import android.location.Location;

public interface LocationService extends Availability {
    Location getLocation();
    String getCarrierName();
    int getSignalLevel();
}
