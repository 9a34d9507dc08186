/*
 * Tracks whether the group conversation's message box holds text, keeps the fragment's attachment
 * state and send button in step with it, and runs a TextChangedTask after every edit.
 * afterTextChanged writes isTextInTypeMessage and may clear attachmentInfo before calling
 * updateSendButton, so that method sees the fresh flag.
 */
package com.ixvolia.ello.ui;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;

import com.selnevan.ello.debug.DebugLog;

final class ComposingTextWatcher implements TextWatcher {
	final GroupConversationDetailFragment fragment;
	
	ComposingTextWatcher(GroupConversationDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void afterTextChanged(Editable message) {
		if (message != null && !message.toString().isEmpty()) {
			fragment.isTextInTypeMessage = true;
			DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Call sendIsComposing true : typeMessage");
		} else {
			fragment.isTextInTypeMessage = false;
			if (!fragment.hasAttachment) {
				DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Call sendIsComposing false when hasAttachment != true : typeMessage");
			}
		}
		
		// attachmentInfo is dropped whenever hasAttachment is false, whether or not the box holds
		// text.
		if (!fragment.hasAttachment) {
			fragment.attachmentInfo = null;
		}
		
		fragment.updateSendButton();
		fragment.textChangedTask = fragment.new TextChangedTask();
		fragment.textChangedTask.execute(new ArrayList[0]);

	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// This only logs; the empty-text state itself is handled in afterTextChanged.
		if (s.toString().length() == 0) {
			DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Text length 0");
		}
	}
}
