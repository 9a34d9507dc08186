/*
 * Positive-button handler for the delete-image confirmation. It dismisses the activity's
 * deleteImageDialog and then calls removeAttachment2 on the activity.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;

import com.selnevan.ello.debug.DebugLog;

final class YesButtonListener implements DialogInterface.OnClickListener {
	final ConversationActivity fragment;

	YesButtonListener(ConversationActivity parentFragment)	{
		fragment = parentFragment;
	}

	public final void onClick(DialogInterface dialog, int which) {
		DebugLog.logInfo("SmartChat:BaseFragment", "Positive Button clicked");
		// The dialog is closed through the activity's field, not through the dialog argument
		// passed in.
		fragment.deleteImageDialog.dismiss();
		DebugLog.logDebug("SmartChat:BaseFragment", "yesButton onClick");
		fragment.removeAttachment2();
	}
}
