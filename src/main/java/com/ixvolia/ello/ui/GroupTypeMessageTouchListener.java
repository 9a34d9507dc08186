/*
 * When a touch on the group message box ends, marks the keyboard as visible, turns the text white
 * and requests focus for the box.
 */
package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import android.view.MotionEvent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class GroupTypeMessageTouchListener implements View.OnTouchListener {
	final GroupConversationDetailFragment fragment;
	
	GroupTypeMessageTouchListener(GroupConversationDetailFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
    public final boolean onTouch(View v, MotionEvent event) {
		DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "typeMessage onTouch event.getAction(): " + event.getAction());
		if (event.getAction() == MotionEvent.ACTION_UP) {
			fragment.keyboardVisible = true;
			fragment.typeMessage.setTextColor(fragment.getResources().getColor(R.color.white));
			GroupConversationDetailFragment.requestViewFocus(fragment.typeMessage);
		}
		// Returning false lets the edit text still handle the touch itself, so cursor placement
		// and the keyboard behave as usual.
		return false;
	}
};
