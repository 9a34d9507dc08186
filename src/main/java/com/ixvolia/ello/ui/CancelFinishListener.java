/*
 * Logs and finishes the SCTransparentActivity whenever the dialog it is attached to is cancelled,
 * by Back, an outside touch or cancel().
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;

import com.selnevan.ello.debug.DebugLog;

final class CancelFinishListener implements DialogInterface.OnCancelListener{

	final SCTransparentActivity activity;

	CancelFinishListener(final SCTransparentActivity sctransparentactivity) 
	{
		this.activity = sctransparentactivity;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		DebugLog.logDebug("SmartChat:SCTransparentActivity", "onCancel");
		activity.finish();
	}
}
