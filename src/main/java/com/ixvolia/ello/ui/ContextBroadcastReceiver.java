/*
 * Receives broadcasts for the conversation activity and hands each intent, with its context, to an
 * MmsStatusTask run on the activity's UI thread, so onReceive itself does no work.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ContextBroadcastReceiver extends BroadcastReceiver
{
	final ConversationActivity fragment;
	
	
	ContextBroadcastReceiver(ConversationActivity activity)
	{
		this.fragment = activity;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		this.fragment.runOnUiThread(new MmsStatusTask(this, intent, context));
	}
}
