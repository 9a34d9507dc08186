/*
 * Handles the back key closing the group message box's keyboard. A Boolean true tag on typeMessage
 * marks a prior long press; then the tag is reset and focus requested again, otherwise
 * keyboardVisible is cleared.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.debug.DebugLog;

final class GroupTypeMessageImeBackListener implements SimpleCallback {
	final GroupConversationDetailFragment fragment;
	
	GroupTypeMessageImeBackListener(GroupConversationDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
    public final void onComplete() {
		DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "typeMessage onImeBack");
		// A null tag counts as no long press.
		if ((fragment.typeMessage.getTag() != null && (Boolean) fragment.typeMessage.getTag())) {
			DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "typeMessage has been long pressed");
			fragment.typeMessage.setTag(Boolean.valueOf(false));
			GroupConversationDetailFragment.requestViewFocus(fragment.typeMessage);
		} else {
			fragment.keyboardVisible = false;
		}
	}
}
