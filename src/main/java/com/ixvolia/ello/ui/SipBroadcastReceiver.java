/*
 * Receives SIP broadcasts for the conversation activity and runs a SipEventRunnable on the UI
 * thread for each intent, so the runnable can touch the activity's views and fields.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SipBroadcastReceiver extends BroadcastReceiver
{
	final ConversationActivity fragment;
	
	
	SipBroadcastReceiver(ConversationActivity activity)
	{
		this.fragment = activity;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		this.fragment.runOnUiThread(new SipEventRunnable(this, intent));
	}
}
