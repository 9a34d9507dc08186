/*
 * Click handler on the message input that moves focus to typeMessage through updateViewFocus. When
 * ConversationActivity.keyboardVisible is set, the click is only logged.
 */
package com.ixvolia.ello.ui;

import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class KeyboardSwitchListener implements View.OnClickListener {

    final ConversationDetailFragment fragment;

    KeyboardSwitchListener(ConversationDetailFragment l_fragment) {
        fragment = l_fragment;
    }

    @Override
    public void onClick(View v) {
        DebugLog.logInfo("SmartChat:ConversationDetailFragment","switchKeyboardListener:  onClick  ");
        if (!ConversationActivity.keyboardVisible) {
            fragment.updateViewFocus(fragment.typeMessage, true);
        } else {
            DebugLog.logInfo("SmartChat:ConversationDetailFragment","DTMF keypad visible... Do not handle this touch");
        }
    }
}
