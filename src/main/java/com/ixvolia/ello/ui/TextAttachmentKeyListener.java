/*
 * Two-step delete of an attachment when Delete is pressed in an empty text attachment field or
 * with the cursor at its start. The first press highlights the preview; the second removes the
 * attachment and moves the message field's cursor to the start.
 */
package com.ixvolia.ello.ui;

import android.view.KeyEvent;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class TextAttachmentKeyListener implements View.OnKeyListener {
  final ConversationDetailFragment fragment;
  /**
   * Counts qualifying delete presses, moving between 0 and 1. It is not reset when the cursor
   * leaves position 0, so a highlight left by an earlier press still arms removal on the next
   * qualifying press.
   */
  int deletePressCount = 0;
  int cursorPosition = 0;

  TextAttachmentKeyListener(ConversationDetailFragment fragment) {
    this.fragment = fragment;
  }

  @Override public final boolean onKey(View paramView, int paramInt, KeyEvent paramKeyEvent) {
    // Only KEYCODE_DEL on ACTION_DOWN counts, so each press counts once, not again on key
    // up.
    if ((paramKeyEvent.getAction() == KeyEvent.ACTION_DOWN) && (paramInt == KeyEvent.KEYCODE_DEL)) {
      DebugLog.logDebug("SmartChat:ConversationDetailFragment", "KEYCODE_DEL : deletePressed:: " + this.deletePressCount);
      this.cursorPosition = this.fragment.textMessageAttachment.getSelectionStart();
      DebugLog.logDebug("SmartChat:ConversationDetailFragment", "Cursor Position :: " + this.cursorPosition);
      //if text attachment is empty or cursor position at first position
      if ((this.fragment.textMessageAttachment != null) && ((this.fragment.textMessageAttachment.getText().toString().isEmpty()) || (this.cursorPosition == 0))) {
        if (this.deletePressCount == 0) {
          DebugLog.logInfo("SmartChat:ConversationDetailFragment", "Highlight image");
          this.deletePressCount++;
          fragment.attachmentPreview.setBackgroundResource(2130837580);
        } else if (this.deletePressCount == 1) {
          DebugLog.logInfo("SmartChat:ConversationDetailFragment", "Remove attachment");
          this.deletePressCount = 0;

          fragment.removeAttachment2();
          if (fragment.typeMessage != null) {
            DebugLog.logInfo("SmartChat:ConversationDetailFragment", "Set selection at start");
            fragment.typeMessage.setSelection(0);
          }
        } else {
          DebugLog.logInfo("SmartChat:ConversationDetailFragment", "KEYCODE_DEL : Do nothing");
        }
      } else {
        DebugLog.logInfo("SmartChat:ConversationDetailFragment", "KEYCODE_DEL : textMessageAttachment is not empty");
      }
    }
    // Returning false leaves the key event to the field, so the delete still reaches the text.
    return false;
  }
}
