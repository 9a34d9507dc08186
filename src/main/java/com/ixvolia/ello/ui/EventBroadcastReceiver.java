/*
 * Receives broadcasts for the conversation activity and defers each intent to an
 * EventReceiveRunnable on the UI thread, which decides what to do by the intent's action.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class EventBroadcastReceiver extends BroadcastReceiver
{
	final ConversationActivity fragment;
	
	
	EventBroadcastReceiver(ConversationActivity activity)
	{
		this.fragment = activity;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		this.fragment.runOnUiThread(new EventReceiveRunnable(this, intent));
	}
}
