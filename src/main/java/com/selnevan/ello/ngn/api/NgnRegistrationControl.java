package com.selnevan.ello.ngn.api;

import android.content.Context;

import com.selnevan.ello.ngn.sip.SecureSipStack;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * Registration service that exposes the SecureSipStack and the register and deregister controls.
 * NgnShimLayerService implements it: isRegistered() starts the unregister in a child thread and
 * isStarted() deregisters at once.
 */
public interface NgnRegistrationControl extends Availability {
    boolean register2(boolean expires, Context context, RegistrationRulesUtil.FeatureCaps caps);
    SecureSipStack getStack();

    boolean isRegistered();
    boolean isStarted();
}
