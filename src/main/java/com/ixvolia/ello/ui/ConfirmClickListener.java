/*
 * On click, closes the given dialog, routes the stored text as a call over Wi-Fi through this
 * package's AppUtils, and finishes the activity.
 */
package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.view.View;

final class ConfirmClickListener implements View.OnClickListener{

	/**
	 * Text handed to AppUtils.routeCallOverWifi on confirm; fixed at construction.
	 */
	final String message;

	final SCTransparentActivity activity;

	final Dialog dialog;

	ConfirmClickListener(final SCTransparentActivity sctransparentactivity, final Dialog d, final String text)
	{
		this.activity = sctransparentactivity;
		this.dialog = d;
		this.message = text;
	}

	@Override
	public void onClick(final View v) {
		dialog.dismiss();

		AppUtils.routeCallOverWifi(message);
		activity.finish();
	}
}
