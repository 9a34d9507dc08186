/*
 * Closes the country-not-selected dialog that ContinueButtonListener stores in the host's dialog
 * field, reaching the host through that listener.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

final class DismissContinueDialogListener implements View.OnClickListener {

    final ContinueButtonListener handler;

    DismissContinueDialogListener(final ContinueButtonListener handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(final View v) {
        handler.activity.dialog.dismiss();
    }
}
