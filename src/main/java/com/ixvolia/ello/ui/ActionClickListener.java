/*
 * Forwards every click on the view it is attached to straight to the conversation activity's
 * onActionButtonClicked and keeps no state of its own.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class ActionClickListener implements View.OnClickListener
{
	final ConversationActivity fragment;
	
	
	ActionClickListener(ConversationActivity activity)
	{
		this.fragment = activity;
	}
	
	@Override
	public final void onClick(View view)
	{
		this.fragment.onActionButtonClicked();
	}
}
