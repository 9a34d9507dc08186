/*
 * Hides the soft keyboard when a view in the group conversation screen is long-pressed, using the
 * window token of the message box when it is visible and of the attachment layout otherwise.
 */
package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.selnevan.ello.debug.DebugLog;

final class HideKeyboardOnLongClickAlt implements View.OnLongClickListener {
    final GroupConversationDetailFragment fragment;
	
	HideKeyboardOnLongClickAlt(GroupConversationDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onLongClick(View v) {
		DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Call: showDialog in onLongClick");
		
		RelativeLayout attachmentLayout = (RelativeLayout) fragment
				.findViewById(R.id.attachment_layout);
		// hideSoftInputFromWindow with flags 0 closes the keyboard even if it was opened
		// explicitly.
		InputMethodManager inputMethodManager = (InputMethodManager) fragment
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// The message box is checked first; if neither it nor the attachment layout is visible, no
		// hide request is made.
		if (fragment.typeMessage.isShown()) {
			inputMethodManager.hideSoftInputFromWindow(
					fragment.typeMessage.getWindowToken(), 0);
		} else if (attachmentLayout.isShown()) {
			inputMethodManager.hideSoftInputFromWindow(
					attachmentLayout.getWindowToken(), 0);
		}

		// Does not consume the long press
		return false;
	}
}
