/*
 * Handles the positive button of the expiry warning dialog: it dismisses the dialog, then opens
 * the app's store page using the context captured at construction.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Listener class for download button on warning popup
 */
final class WarningPopupClickListener implements DialogInterface.OnClickListener {
    final Context context;

    WarningPopupClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ClientVersionExpiryUtils.startPlayStoreActivity(context);
    }
}
