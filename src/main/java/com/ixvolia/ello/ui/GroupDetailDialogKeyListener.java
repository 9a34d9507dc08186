/*
 * Consumes every key event sent to the dialog it is attached to. Because it returns true for all
 * keys, the back key cannot dismiss the dialog and is only logged.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.selnevan.ello.debug.DebugLog;

final class GroupDetailDialogKeyListener implements
        DialogInterface.OnKeyListener {
    final GroupConversationDetailFragment fragment;

    GroupDetailDialogKeyListener(GroupConversationDetailFragment c) {
        super();
        fragment = c;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode,
                               KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment",
                    "Back Button clicked");
        }
        return true;

    }

}
