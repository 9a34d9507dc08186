/*
 * Handles the Back key on the activity's dialog by closing the dialog if there is one, sending
 * message code 3 to the activity's handler, and finishing the activity.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackDismissKeyListener implements DialogInterface.OnKeyListener{

	final SCTransparentActivity activity;

	BackDismissKeyListener(final SCTransparentActivity sctransparentactivity) 
	{
		this.activity = sctransparentactivity;
	}

	@Override
	public boolean  onKey(final DialogInterface dialog, final int keyCode,
			final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (activity.dialog != null) {
                activity.dialog.dismiss();
            }
            // Code 3 is the one UssdProgressHandler maps to hanging up the USSD call for the
            // activity's session id.
            activity.handler.sendMessage(activity.handler.obtainMessage(3));
            activity.finish();
			return true;
		default:
			// Other keys return false, so the dialog applies its default handling to them.
			return false;
		}
	}
}
