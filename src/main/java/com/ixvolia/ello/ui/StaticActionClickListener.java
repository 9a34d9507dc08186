/*
 * Forwards clicks to the static ConversationActivity.onStaticActionButtonClicked. The call takes
 * no instance, so the held activity reference plays no part.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class StaticActionClickListener implements View.OnClickListener
{
	final ConversationActivity fragment;
	
	
	StaticActionClickListener(ConversationActivity activity)
	{
		this.fragment = activity;
	}
	
	@Override
	public final void onClick(View view)
	{
		ConversationActivity activity = this.fragment;
		ConversationActivity.onStaticActionButtonClicked();
	}
}
