/*
 * On click, dismisses the Dialog passed in, not activity.dialog, and then finishes the activity.
 */
package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.view.View;

final class DialogDismissClickListener implements View.OnClickListener{
	
	final Dialog dialog;
	
	final SCTransparentActivity activity;

	DialogDismissClickListener(final SCTransparentActivity sctransparentactivity, final Dialog d)
	{
		this.activity = sctransparentactivity;
		this.dialog = d;
	}

	@Override
	public void onClick(final View v) {
		dialog.dismiss();

		activity.finish();
	}
}
