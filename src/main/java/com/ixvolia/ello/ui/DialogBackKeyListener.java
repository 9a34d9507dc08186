/*
 * Key listener that, when Back is pressed, finishes the fragment's screen and then dismisses the
 * dialog.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class DialogBackKeyListener implements DialogInterface.OnKeyListener {

    final ConversationDetailFragment fragment;

    DialogBackKeyListener(ConversationDetailFragment l_fragment) {
        fragment = l_fragment;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            fragment.finish();
            dialog.dismiss();
        }
        // Returning true for every key, not only Back, means the dialog consumes all key events it
        // receives.
        return true;
    }
}
