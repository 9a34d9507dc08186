/*
 * Back-key handler for the text attachment field's soft keyboard.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.debug.DebugLog;

final class TextAttachmentImeBackListener implements SimpleCallback {

  final ConversationDetailFragment fragment;

  TextAttachmentImeBackListener(ConversationDetailFragment fragment) {
    this.fragment = fragment;
  }
  @Override public final void onComplete() {
    DebugLog.logInfo("SmartChat:ConversationDetailFragment", "textMessageAttachment onImeBack");

    // A true tag keeps focus and clears the flag, so the following back press takes the else
    // branch instead: it drops focus and marks the soft keyboard hidden.
    if((fragment.textMessageAttachment.getTag() != null && (Boolean)fragment.textMessageAttachment.getTag())) {
      fragment.updateViewFocus(fragment.textMessageAttachment, true);
      fragment.textMessageAttachment.setTag(Boolean.valueOf(false));
      DebugLog.logInfo("SmartChat:ConversationDetailFragment", "textMessageAttachment onImeBack updateViewFocus ");
    } else {
      fragment.updateViewFocus(fragment.textMessageAttachment, false);
      fragment.isSoftKbVisible = false;
      DebugLog.logInfo("SmartChat:ConversationDetailFragment", "textMessageAttachment onImeBack Set isSoftKBVisible false ");
    }

  }
}
