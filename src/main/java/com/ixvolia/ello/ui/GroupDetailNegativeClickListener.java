/*
 * Handles the negative button of the image-delete dialog: it dismisses the dialog and clears the
 * selected message view's background, where resource 0 means no background. The attachment stays
 * in place.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;

import com.selnevan.ello.debug.DebugLog;

final class GroupDetailNegativeClickListener implements
        DialogInterface.OnClickListener {
    final GroupConversationDetailFragment fragment;

    GroupDetailNegativeClickListener(GroupConversationDetailFragment c) {
        super();
        fragment = c;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment",
                "Negative Button clicked");
        fragment.deleteImageDialog.dismiss();
        fragment.selectedMessageView.setBackgroundResource(0);
    }
}
