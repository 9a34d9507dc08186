/*
 * Consumes the Back key on a dialog: dismisses activity.dialog, sends hang-up code 3 to the
 * handler, and finishes the activity; other keys return false.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class DismissKeyListener implements DialogInterface.OnKeyListener{

	final SCTransparentActivity activity;

	DismissKeyListener(final SCTransparentActivity sctransparentactivity) 
	{
		this.activity = sctransparentactivity;
	}

	@Override
	public boolean  onKey(final DialogInterface dialog, final int keyCode,
			final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
            // activity.dialog is used without a null check, so this listener is only valid while
            // that field holds the dialog.
            activity.dialog.dismiss();
            activity.handler.sendMessage(activity.handler.obtainMessage(3));
            activity.finish();
            return true;
		default:
			return false;
		}
	}
}
