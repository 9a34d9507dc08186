package com.ixvolia.ello.ui;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Robolectric's phone has no subscriber-info service, so TelephonyManager.getSubscriberId(subId)
 * answers null for every SIM; a phone answers each SIM's IMSI (here the one the test sets).
 */
@Implements(TelephonyManager.class)
public class PhoneTelephonyManager extends ShadowTelephonyManager {
    @Implementation
    protected String getSubscriberId(int subId) {
        return getSubscriberId();
    }
}
