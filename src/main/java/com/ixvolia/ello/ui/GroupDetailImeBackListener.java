/*
 * Handles the back key closing the attachment field's soft keyboard. If the field's tag is true,
 * which GroupDetailSelectionListener sets when a text range is selected, the tag is cleared and
 * focus is requested again for the field. Otherwise the fragment records the keyboard as hidden.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.debug.DebugLog;

final class GroupDetailImeBackListener implements SimpleCallback {
    final GroupConversationDetailFragment fragment;

    GroupDetailImeBackListener(GroupConversationDetailFragment c) {
        super();
        fragment = c;
    }

    @Override
    public final void onComplete() {
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment",
                "textMessageAttachment onImeBack");
        if ((null != fragment.textMessageAttachment.getTag())
                && (true == (Boolean) fragment.textMessageAttachment.getTag())) {
            fragment.textMessageAttachment.setTag(false);
            GroupConversationDetailFragment.requestViewFocus(fragment.textMessageAttachment);
        } else {
            fragment.isSoftKbVisible = false;
        }
    }

}
