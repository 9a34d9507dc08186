/*
 * Selection-change handler for the message field that flags a non-empty selection by setting the
 * field's tag to true, which the back-key handler then reads.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.debug.DebugLog;

final class TypeMessageSelectionListener implements DimensionListener {
  final ConversationDetailFragment fragment;

  TypeMessageSelectionListener(ConversationDetailFragment fragment) {
    this.fragment = fragment;
  }

  @Override public final void onSizeChanged(int paramInt1, int paramInt2) {
    DebugLog.logDebug("SmartChat:ConversationDetailFragment", "Enter onTextSelectionChange : typeMessage selectionStart: " + paramInt1 + " selectionEnd: " + paramInt2);
    // Equal start and end is a bare cursor; a selection from 3 to 7, for example, sets the flag.
    // The tag is never reset here.
    if (paramInt1 != paramInt2) {
      DebugLog.logDebug("SmartChat:ConversationDetailFragment", "Enter onTextSelectionChange : setTag set true");
      fragment.typeMessage.setTag(Boolean.valueOf(true));
    }
  }
}
