/*
 * On click, dismisses the activity's current dialog and finishes the activity, sending no hang-up
 * message.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class DismissFinishClickListener implements View.OnClickListener {

	final SCTransparentActivity activity;

	DismissFinishClickListener(final SCTransparentActivity sctransparentactivity) {
		this.activity = sctransparentactivity;
	}

	@Override
	public void onClick(final View v) {
		// activity.dialog is used directly, so it must be set before this listener can fire.
		activity.dialog.dismiss();
		activity.finish();
	}
}
