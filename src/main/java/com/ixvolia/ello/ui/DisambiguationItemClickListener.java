/*
 * Handles a choice in the make-call list for one stored number.
 */
package com.ixvolia.ello.ui;

import android.view.View;
import android.widget.AdapterView;

import com.selnevan.ello.debug.DebugLog;

final class DisambiguationItemClickListener implements AdapterView.OnItemClickListener
{
	final ConversationActivity fragment;
	final String number;
	
	
	DisambiguationItemClickListener(ConversationActivity activity, String number)
	{
		this.fragment = activity;
		this.number = number;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Position 0 does nothing and leaves the dialog open. Position 1 starts a voice chat to
		// the stored number, then dismisses the shared static makeCallDialog. Other positions are
		// ignored.
		switch(position)
		{
		case 0:
			
			break;
			
		case 1:
			DebugLog.logInfo("SmartChat:BaseFragment", "makeCall : Wi-Fi Line Calling with Disambigous");
			this.fragment.initiateVoiceChat(this.number);
			ConversationActivity.makeCallDialog.dismiss();
		}
	}
}
