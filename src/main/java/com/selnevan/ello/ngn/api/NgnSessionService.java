package com.selnevan.ello.ngn.api;

import com.selnevan.ello.ngn.cache.FeatureFlags;

/**
 * Exposes the user name, domain, secure flag and the FeatureFlags.AlarmHandler that dispatches SIP events.
 */
public interface NgnSessionService extends Availability {
    String getUserName();
    String getDomain();
    boolean isSecure();
    void stopActiveSessions();

    FeatureFlags.AlarmHandler getEventDispatcher();
}
