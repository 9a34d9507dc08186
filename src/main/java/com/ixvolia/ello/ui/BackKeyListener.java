/*
 * Key listener for a dialog owned by the fragment that consumes every key event it receives.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.selnevan.ello.debug.DebugLog;

final class BackKeyListener implements DialogInterface.OnKeyListener {
    final AdHocMessageFragment fragment;
    
    BackKeyListener(AdHocMessageFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DebugLog.logInfo("SmartChat:AdHocMessageFragment", "Back Button clicked");
        }
        // Returns true for every key, so the dialog's own key handling never runs. Back is only
        // logged, so it does not close the dialog.
        return true;
    }
}
