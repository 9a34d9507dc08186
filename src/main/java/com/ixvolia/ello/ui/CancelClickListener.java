package com.ixvolia.ello.ui;

import android.content.DialogInterface;

/**
 * Listener class for cancel button on warning popup
 */
final class CancelClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        // cancel() rather than dismiss(), so any cancel listener on the dialog also runs.
        paramDialogInterface.cancel();

    }
}
