package com.selnevan.ello.ngn.api;

import com.selnevan.ello.ngn.cache.FeatureFlags;

/**
 * Exposes the user name, domain, secure flag and current FeatureFlags.Callback state.
 */
public interface NgnSessionService extends Availability {
    String getUserName();
    String getDomain();
    boolean isSecure();

    FeatureFlags.Callback getAuthState();
}
