/*
 * Runnable that shows the start activity's progress dialog as non-cancelable, with the content
 * behind it dimmed; when the dialog is null it only logs.
 */
package com.ixvolia.ello.activation.ui;

import android.view.WindowManager;

import com.selnevan.ello.debug.DebugLog;

final class ShowProgressRunnable implements Runnable {
	private final ServiceActivationStart activity;

	ShowProgressRunnable(final ServiceActivationStart activity) {
		this.activity = activity;
	}

	public final void run() {

		if (this.activity.progressDialog != null) {
			this.activity.progressDialog.setCancelable(false);
			// Both settings are applied before show, so the dialog is non-cancelable and dimmed
			// from the moment it first appears.
			this.activity.progressDialog.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			this.activity.progressDialog.show();

		} else {
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "progressDialog == null : cannot show progress dialog");
		}
	}
}
