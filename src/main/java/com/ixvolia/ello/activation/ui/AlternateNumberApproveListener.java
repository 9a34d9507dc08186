/*
 * Handles the approve button of the number confirmation dialog. It clears the host's running-task
 * flag, then opens the alternate number screen or starts phase two of the engine, depending on the
 * IS_ALTERNATE_NUMBER_ENABLED setting. Last, it dismisses the host's confirmDialog.
 */
package com.ixvolia.ello.activation.ui;

import android.content.DialogInterface;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;

final class AlternateNumberApproveListener implements DialogInterface.OnClickListener {

    final ServiceActivationNumberVerification activity;

    AlternateNumberApproveListener(final ServiceActivationNumberVerification host) {
        activity = host;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int button) {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "Approve Button:: onClicked()");
        // Cleared before branching, so VerificationScreenOffReceiver no longer stops a task on
        // this host when the screen turns off.
        activity.taskRunning = false;
        if (Engine.initMediaStack().getSettings().getBooleanSetting("IS_ALTERNATE_NUMBER_ENABLED",
                ConfigKeys.DEFAULT_IS_ALTERNATE_NUMBER_ENABLED)) {
            activity.startAltNumberActivity();
        }
        else {

            ServiceActivationNumberVerification.startPhase2Engine(activity);
        }
        activity.confirmDialog.dismiss();
    }
}
