package com.selnevan.ello.ngn.api;

import android.content.Context;

import com.selnevan.ello.ngn.sip.SecureSipStack;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * Registration service that exposes the SecureSipStack and start, stop and retry controls.
 */
public interface NgnRegistrationService2 extends Availability {
    boolean register2(boolean expires, Context context, RegistrationRulesUtil.FeatureCaps caps);
    SecureSipStack getStack();

    boolean stop();
    boolean retryRegistration();
    boolean isStarted();
}
