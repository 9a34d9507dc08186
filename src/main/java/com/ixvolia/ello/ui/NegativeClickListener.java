/*
 * Negative button of the exit dialog: closes the dialog and leaves the fragment running.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;

import com.selnevan.ello.debug.DebugLog;

final class NegativeClickListener implements DialogInterface.OnClickListener {
    final AdHocMessageFragment fragment;
    
    NegativeClickListener(AdHocMessageFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        DebugLog.logInfo("SmartChat:AdHocMessageFragment", "Negative Button clicked");
        // Only dismisses; unlike PositiveClickListener, it does not call finish.
        fragment.exitDialog.dismiss();
    }
}
