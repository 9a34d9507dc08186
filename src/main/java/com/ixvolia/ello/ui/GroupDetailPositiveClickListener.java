/*
 * Handles the positive button of the image-delete dialog that also has the negative listener: it
 * dismisses the dialog and then asks the fragment to remove the current attachment. Unlike the
 * negative button, it does not reset the selected message view's background.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;

import com.selnevan.ello.debug.DebugLog;

final class GroupDetailPositiveClickListener implements
        DialogInterface.OnClickListener {
    final GroupConversationDetailFragment fragment;

    GroupDetailPositiveClickListener(GroupConversationDetailFragment c) {
        super();
        fragment = c;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment",
                "Positive Button clicked");
        fragment.deleteImageDialog.dismiss();
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "yesButton onClick");
        fragment.removeAttachment();
    }
}
