/*
 * On click, closes the activity's dialog when one exists, asks the handler to hang up the USSD
 * call with message code 3, and finishes the activity.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class CancelSendClickListener implements View.OnClickListener {

	final SCTransparentActivity activity;

	CancelSendClickListener(final SCTransparentActivity sctransparentactivity) 
	{
		this.activity = sctransparentactivity;
	}

	@Override
	public void onClick(final View v) {
		if (activity.dialog!= null) {
            activity.dialog.dismiss();
        }
        // The message is queued before finish(), so the hang-up runs later, when the handler
        // processes its queue.
        activity.handler.sendMessage(activity.handler.obtainMessage(3));
        activity.finish();
	}

}
