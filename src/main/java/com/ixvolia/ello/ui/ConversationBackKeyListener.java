/*
 * Key listener for a dialog shown by the conversation activity.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.selnevan.ello.debug.DebugLog;

final class ConversationBackKeyListener implements DialogInterface.OnKeyListener
{
	final ConversationActivity fragment;
	
	ConversationBackKeyListener(ConversationActivity activity)
	{
		this.fragment = activity;
	}
	
	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		// Back is only logged.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			DebugLog.logInfo("SmartChat:BaseFragment", "Back Button clicked");
		}
		// Returning true for every key consumes it, so the back key never dismisses the dialog and
		// no key reaches the dialog's own handling.
		return true;
	}
}
