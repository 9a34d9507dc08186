/*
 * On the Back key, dismisses the USSD progress and hangs up the USSD call through handler
 * messages, then finishes the activity.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class UssdBackKeyListener implements DialogInterface.OnKeyListener{

	final SCTransparentActivity activity;

	UssdBackKeyListener(final SCTransparentActivity sctransparentactivity) 
	{
		this.activity = sctransparentactivity;
	}

	@Override
	public boolean  onKey(final DialogInterface dialog, final int keyCode,
			final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
            // Both the down and the up event of Back return true, but the work runs only on
            // ACTION_UP, so one press acts once and the dialog never handles Back itself.
            if (event.getAction() == KeyEvent.ACTION_UP) {
            // Code 2 dismisses the progress bar and code 3 hangs up in UssdProgressHandler, and
            // the queue processes them in this order after finish() returns.
            activity.handler.sendMessage(activity.handler.obtainMessage(2));
            activity.handler.sendMessage(activity.handler.obtainMessage(3));
            activity.finish();
            }
			return true;
		default:
			return false;
		}
	}
}
