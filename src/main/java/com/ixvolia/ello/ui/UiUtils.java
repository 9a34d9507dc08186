package com.ixvolia.ello.ui;

import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.config.ConfigKeys;

/**
 * Reads back the activation details that CarrierRules.initializeActivationInfo stores, in the
 * order it takes them, so an upgrade can keep them across the preferences wipe.
 */
public final class UiUtils {
    private UiUtils() {
    }

    private static String get(String key) {
        return Engine.initMediaStack().getSettings().getString(key, "");
    }

    /** First argument of initializeActivationInfo: the phase 1 activation URL. */
    public static String getPin() {
        return get(ConfigKeys.PHASE1_URL);
    }

    /** Second argument: the phase 2 activation URL. */
    public static String getTermsAndConditions() {
        return get(ConfigKeys.PHASE2_URL);
    }

    /** Third argument: the preferred network mode. */
    public static String getFirstName() {
        return get(ConfigKeys.DEFAULT_NETWORK_MODE);
    }

    /** Fourth argument: the operator id. */
    public static String getLastName() {
        return get(ConfigKeys.OPERATOR_ID);
    }

    /** Fifth argument: the default country code. */
    public static String getAddress() {
        return get(ConfigKeys.DEFAULT_COUNTRY_CODE);
    }
}
