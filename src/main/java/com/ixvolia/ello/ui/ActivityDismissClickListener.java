/*
 * On any click of its view, closes the activity's dialog and then finishes the activity.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class ActivityDismissClickListener implements View.OnClickListener {

	final SCTransparentActivity activity;

	ActivityDismissClickListener(final SCTransparentActivity sctransparentactivity) 
	{
		this.activity = sctransparentactivity;
	}

	@Override
	public void onClick(final View v) {
		// The dialog is dismissed first so its window is not left attached to a finishing
		// activity.
		activity.dialog.dismiss();
        activity.finish();
	}
}
