/*
 * Dialog button callback that dismisses the verification's confirmDialog field, whatever dialog
 * and button fired it; it leaves the dialogsShowing flag unchanged.
 */
package com.ixvolia.ello.activation.ui;

import android.content.DialogInterface;

final class DismissDialogClickListener implements DialogInterface.OnClickListener {
	
	private final ServiceActivationNumberVerification verification;
	
	DismissDialogClickListener(
			final ServiceActivationNumberVerification verification) {
		this.verification = verification;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.verification.confirmDialog.dismiss();
	}
}
