/*
 * Click handler for the approve button of the phone number verification dialog. It clears the
 * verification's running-task flag and, depending on a stored setting, starts either the
 * alternate-number screen or activation. It then dismisses the dialog and records that no dialogs
 * are showing.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;

final class ApproveClickListener implements android.view.View.OnClickListener {
	
	private final ServiceActivationNumberVerification.PhoneNumberVerificationDialog dialog;
	
	ApproveClickListener(
			final ServiceActivationNumberVerification.PhoneNumberVerificationDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(final View v) {
		DebugLog.logDebug("SmartChat:PhoneNumberVerificationDialogFragment", "Approve Button:: onClicked()");
		// Cleared before either path starts, so the verification screen no longer counts a task as
		// running while the next step opens.
		this.dialog.verification.taskRunning = false;
		// When the setting is unset, the ConfigKeys default picks the path: the alternate-number
		// screen or a direct activation start.
		if (Engine.initMediaStack().getSettings().getBoolean("IS_ALTERNATE_NUMBER_ENABLED",
				ConfigKeys.defaultAlternateNumberEnabled)) {
			this.dialog.verification.startAltNumberActivity();
		} else {
			this.dialog.verification.startActivation();
		}
		this.dialog.dismiss();
		this.dialog.verification.dialogsShowing = false;
	}
}
