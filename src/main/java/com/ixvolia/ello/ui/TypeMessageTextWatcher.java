/*
 * Text watcher for the message field. It tracks whether the field holds text, refreshes the send
 * button, starts a new TextChangedTask on every edit, and drops the attachment model when no
 * attachment is attached.
 */
package com.ixvolia.ello.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppUtils;

import java.util.ArrayList;

final class TypeMessageTextWatcher implements TextWatcher {
  final ConversationDetailFragment fragment;

  TypeMessageTextWatcher(ConversationDetailFragment fragment) {
    this.fragment = fragment;
  }

  @Override public final void afterTextChanged(Editable paramEditable) {
    DebugLog.logInfo("SmartChat:ConversationDetailFragment", "Enter afterTextChanged : typeMessage");
    // Both branches set the flag and refresh the button in the same way; they differ only in
    // logging.
    if (!AppUtils.isKitKatOrLater()) {
      if (paramEditable != null && !paramEditable.toString().isEmpty()) {
        this.fragment.isTextInTypeMessage = true;
      } else {
        this.fragment.isTextInTypeMessage = false;
      }

      this.fragment.updateSendButton2();
    } else {
      DebugLog.logInfo("SmartChat:ConversationDetailFragment", "This is Kit Kat device");
      if (paramEditable != null && !paramEditable.toString().isEmpty()) {
        this.fragment.isTextInTypeMessage = true;
      } else {
        this.fragment.isTextInTypeMessage = false;
      }

      this.fragment.updateSendButton2();
    }

    // A new task is created on each change and stored on the fragment, replacing the previous
    // reference without cancelling it.
    this.fragment.textChangedTask = this.fragment.new TextChangedTask();
    this.fragment.textChangedTask.execute(new ArrayList[0]);

    if (!this.fragment.hasAttachment) {
      this.fragment.attachmentModel = null;
    }

  }

  @Override public final void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
    DebugLog.logInfo("SmartChat:ConversationDetailFragment", "Enter beforeTextChanged : typeMessage");
  }

  @Override public final void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
    DebugLog.logInfo("SmartChat:ConversationDetailFragment", "Enter onTextChanged : typeMessage");

    AppUtils.isKitKatOrLater();
    // Only a fully emptied field triggers the hint update, for example after deleting the last
    // character.
    if (paramCharSequence.toString().length() == 0) {
      this.fragment.updateHint();
    }
  }
}
