/*
 * Key handler for a dialog shown over ConversationLists: the back key finishes the activity and
 * dismisses the dialog.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ConversationListsBackKeyListener implements DialogInterface.OnKeyListener {

    final ConversationLists lists;

    ConversationListsBackKeyListener(ConversationLists parentActivity) {
        lists = parentActivity;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode,
            KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            lists.finish();
            dialog.dismiss();
        }
        // Returning true for every key, not only back, reports each key event as handled.
        return true;
    }
}
