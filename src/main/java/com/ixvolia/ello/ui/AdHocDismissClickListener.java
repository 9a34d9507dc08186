/*
 * Dialog button handler that dismisses the clicked dialog and then finishes the
 * AdHocMessageFragment it was created with.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;

final class AdHocDismissClickListener implements DialogInterface.OnClickListener {

    final AdHocMessageFragment fragment;

    AdHocDismissClickListener(AdHocMessageFragment parentFragment) {
        fragment = parentFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.finish();
    }
}
