/*
 * Cancel button handler for the phone number verification dialog: it dismisses the dialog and
 * clears the verification's dialogsShowing flag, without starting any activation step.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

final class CancelClickListener implements android.view.View.OnClickListener {
	private final ServiceActivationNumberVerification.PhoneNumberVerificationDialog dialog;

	CancelClickListener(
			final ServiceActivationNumberVerification.PhoneNumberVerificationDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(final View v) {
		this.dialog.dismiss();
		this.dialog.verification.dialogsShowing = false;
	}
}
