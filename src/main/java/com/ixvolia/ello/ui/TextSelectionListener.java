/*
 * Marks the attachment text field with a tag of true once its selection spans at least one
 * character.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.debug.DebugLog;

final class TextSelectionListener implements DimensionListener {

    final ConversationDetailFragment fragment;

    TextSelectionListener(ConversationDetailFragment l_fragment) {
        fragment = l_fragment;
    }

    @Override
    public void onSizeChanged(int selectionStart, int selsectionEnd) {
        DebugLog.logDebug("SmartChat:ConversationDetailFragment","Enter onTextSelectionChange : textMessageAttachment " + "selectionStart: " + selectionStart + " selectionEnd: " + selsectionEnd);
        // Equal start and end values are a bare cursor and are ignored. The tag is never reset
        // here, so it stays true after the selection collapses.
        if (selectionStart != selsectionEnd) {
            fragment.textMessageAttachment.setTag(true);
            DebugLog.logDebug("SmartChat:ConversationDetailFragment","textMessageAttachment onTextSelectionChange : set setTag true");
        }
    }
}
