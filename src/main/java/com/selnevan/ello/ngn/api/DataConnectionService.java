package com.selnevan.ello.ngn.api;

/**
 * Cellular data connection used while a Wi-Fi call hands over: switched on and off and refreshed
 * by the call screens, released when the handover ends.
 */
public interface DataConnectionService extends Availability {
    void enableDataConnection();

    void disableDataConnection();

    void refreshDataConnection();

    void releaseDataConnection();
}
