/*
 * Receives selection bounds for the fragment's attachment text field through onSizeChanged and
 * sets the field's tag to true whenever a real range is selected, meaning start differs from end.
 * A collapsed cursor leaves the tag unchanged; GroupDetailImeBackListener reads and clears it.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.debug.DebugLog;

final class GroupDetailSelectionListener implements DimensionListener {
    final GroupConversationDetailFragment fragment;

    GroupDetailSelectionListener(GroupConversationDetailFragment c) {
        super();
        fragment = c;
    }

    @Override
    public final void onSizeChanged(int selectionStart, int selectionEnd) {
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment",
                "Enter onTextSelectionChange : textMessageAttachment selectionStart: "
                        + selectionStart + " selectionEnd: " + selectionEnd);
        if (selectionStart != selectionEnd) {
            fragment.textMessageAttachment.setTag(true);
        }
    }

}
