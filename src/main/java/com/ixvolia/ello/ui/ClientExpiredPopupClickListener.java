/*
 * Handles the positive button of the client-expired dialog: it dismisses the dialog, then opens
 * the app's store page using the context captured at construction.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Listener class for download button on expired popup
 */
final class ClientExpiredPopupClickListener implements DialogInterface.OnClickListener {

    final Context context;

    ClientExpiredPopupClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ClientVersionExpiryUtils.startPlayStoreActivity(context);
    }

}
