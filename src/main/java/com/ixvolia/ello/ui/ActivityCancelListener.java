/*
 * Finishes the SCTransparentActivity after logging when a dialog it watches is cancelled, as by
 * Back, a touch outside, or cancel().
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;

import com.selnevan.ello.debug.DebugLog;

final class ActivityCancelListener implements DialogInterface.OnCancelListener {

	final SCTransparentActivity activity;

	ActivityCancelListener(final SCTransparentActivity sctransparentactivity) 
	{
		this.activity = sctransparentactivity;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		DebugLog.logDebug("SmartChat:SCTransparentActivity", "onCancel");
		activity.finish();
	}
}
