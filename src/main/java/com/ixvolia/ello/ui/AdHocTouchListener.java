/*
 * On a touch release, marks the fragment's attachment as active and refreshes its attachment view;
 * other touch actions are ignored.
 */
package com.ixvolia.ello.ui;

import android.view.MotionEvent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class AdHocTouchListener implements View.OnTouchListener{

	final AdHocMessageFragment fragment;

	AdHocTouchListener(final AdHocMessageFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			DebugLog.logInfo("SmartChat:AdHocMessageFragment",
					"textMessageAttachment : onTouchListener() onTouch");
			fragment.attachmentActive = true;
			fragment.updateAttachment(fragment.attachmentView, true);
		}
		// Returning false leaves the event unconsumed, so the view still runs its own touch and
		// click handling.
		return false;
	}
}
