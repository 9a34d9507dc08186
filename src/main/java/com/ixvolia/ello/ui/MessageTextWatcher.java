/*
 * Watches the attachment text field and starts a new TextChangedTask on the fragment after every
 * edit. The before-change and on-change callbacks only log.
 */
package com.ixvolia.ello.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppUtils;

import java.util.ArrayList;

final class MessageTextWatcher implements TextWatcher {

    final ConversationDetailFragment fragment;

    MessageTextWatcher(ConversationDetailFragment l_fragment) {
        fragment = l_fragment;
    }

    @Override
    public void afterTextChanged(Editable s) {
        DebugLog.logInfo("SmartChat:ConversationDetailFragment","Enter afterTextChanged : textMessageAttachment : " + s);
        // On devices where AppUtils.isKitKatDevice is false, the bottom bar background switches to
        // the message layout drawable once the text is non-empty. This code does not switch it
        // back when the text is cleared.
        if (!AppUtils.isKitKatDevice()) {
            if (s != null && !s.toString().isEmpty()) {
                fragment.bottomBar.setBackgroundResource(R.drawable.message_layout);
            }
        } else {
            DebugLog.logInfo("SmartChat:ConversationDetailFragment","textMessageAttachment This is Kit Kat device");
        }
        // A fresh task is created on every call, so fast typing starts one task per edit, and
        // textChangedTask keeps only the latest one.
        fragment.textChangedTask = fragment.new TextChangedTask();
        // The empty array fills the task's varargs, so the task receives no parameters.
        fragment.textChangedTask.execute(new ArrayList[0]);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        DebugLog.logInfo("SmartChat:ConversationDetailFragment", "Enter beforeTextChanged : textMessageAttachment s: " + s);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        DebugLog.logInfo("SmartChat:ConversationDetailFragment","Enter onTextChanged : textMessageAttachment : " + s);
    }
}
