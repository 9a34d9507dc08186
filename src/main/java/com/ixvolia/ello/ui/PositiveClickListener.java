/*
 * Positive button of the exit dialog: closes the dialog, then finishes the fragment.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;

import com.selnevan.ello.debug.DebugLog;

final class PositiveClickListener implements DialogInterface.OnClickListener {
    final AdHocMessageFragment fragment;
    
    PositiveClickListener(AdHocMessageFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        DebugLog.logInfo("SmartChat:AdHocMessageFragment", "Positive Button clicked");
        // Dismisses before finish so the dialog is not left showing while the screen closes.
        fragment.exitDialog.dismiss();
        fragment.finish();
    }
}
