/*
 * Button handler for the contact options dialog. It closes the dialog, hands input back to
 * bubbleControl and clears the fragment's reference.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    final AdHocMessageFragment fragment;
    
    DismissClickListener(AdHocMessageFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.bubbleControl.setEnabled(true);
        fragment.bubbleControl.requestFocus();
        // Once this is null, code that dereferences contactOptionsDialog, such as
        // ContactActionListener, must not run until a new dialog is assigned.
        fragment.contactOptionsDialog = null;
    }
}
