/*
 * On click, dismisses the activity's dialog if present, queues hang-up code 3 on the handler, and
 * finishes the activity.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class DismissSendClickListener implements View.OnClickListener {

	final SCTransparentActivity activity;

	DismissSendClickListener(final SCTransparentActivity sctransparentactivity)
	{
		this.activity = sctransparentactivity;
	}

	@Override
	public void onClick(final View v) {
		if (activity.dialog != null) {
            activity.dialog.dismiss();
        }
        // Code 3 is handled by UssdProgressHandler as a hang-up of the activity's USSD session.
        activity.handler.sendMessage(activity.handler.obtainMessage(3));
        activity.finish();
	}
}
