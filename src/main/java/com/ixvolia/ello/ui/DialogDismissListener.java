/*
 * On click, dismisses the dialog passed in and clears the activity's invalidRecipientDialogAlt
 * reference to it.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener
{
	final ConversationActivity fragment;
	
	DialogDismissListener(ConversationActivity activity)
	{
		this.fragment = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int id)
	{
		dialog.dismiss();
		this.fragment.invalidRecipientDialogAlt = null;
	}
}
