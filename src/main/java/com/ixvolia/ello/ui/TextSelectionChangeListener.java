/*
 * Records when the typeMessage field has a real selection. The DimensionListener callback's two
 * values are taken as selection start and end. When they differ, textSelected is set and the field
 * is tagged with true. Equal values, which mean only a cursor, change nothing, so neither flag is
 * ever cleared here.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.debug.DebugLog;

final class TextSelectionChangeListener implements DimensionListener {
    final GroupConversationDetailFragment fragment;

    TextSelectionChangeListener(GroupConversationDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSizeChanged(int selectionStart, int selectionEnd) {
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "Enter onTextSelectionChange : typeMessage selectionStart: "
                + selectionStart + " selectionEnd: " + selectionEnd);

        if (selectionStart != selectionEnd) {
            fragment.textSelected = true;
            fragment.typeMessage.setTag(true);
        }
    }
}
