/*
 * Back-key handler for the message field's soft keyboard, paired with the tag that the selection
 * listener sets.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.debug.DebugLog;

final class TypeMessageImeBackListener implements SimpleCallback {
  final ConversationDetailFragment fragment;

  TypeMessageImeBackListener(ConversationDetailFragment fragment) {
    this.fragment = fragment;
  }

  @Override public final void onComplete() {
    DebugLog.logInfo("SmartChat:ConversationDetailFragment", "typeMessage onImeBack");
    // A true tag, set when text was selected, keeps focus and clears the tag; otherwise focus is
    // dropped, the keyboard is marked hidden and the send button is refreshed.
    if (fragment.typeMessage.getTag() != null
      && ((Boolean) fragment.typeMessage.getTag()).booleanValue()) {
      DebugLog.logInfo("SmartChat:ConversationDetailFragment", "typeMessage has been long pressed");
      fragment.updateViewFocus(fragment.typeMessage, true);
      fragment.typeMessage.setTag(Boolean.valueOf(false));
      return;
    }
    fragment.updateViewFocus(fragment.typeMessage, false);
    fragment.isSoftKbVisible = false;
    fragment.updateSendButton2();
  }
}
