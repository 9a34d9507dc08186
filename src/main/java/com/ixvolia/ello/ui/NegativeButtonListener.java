/*
 * Negative button of the delete-image dialog. It logs the click and closes the dialog without
 * removing anything.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;

import com.selnevan.ello.debug.DebugLog;

final class NegativeButtonListener implements DialogInterface.OnClickListener
{
	final ConversationActivity fragment;
	
	NegativeButtonListener(ConversationActivity activity)
	{
		this.fragment = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int id)
	{
		DebugLog.logInfo("SmartChat:BaseFragment", "Negative Button clicked");
		// The activity's stored dialog is dismissed, not the dialog argument, so deleteImageDialog
		// and selectedMessageView must be set when this runs.
		this.fragment.deleteImageDialog.dismiss();
		// Clearing the background removes the highlight from the attachment picked for removal.
		this.fragment.selectedMessageView.setBackgroundResource(0);
	}
}
