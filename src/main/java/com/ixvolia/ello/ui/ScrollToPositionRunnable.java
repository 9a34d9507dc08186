/*
 * Scrolls the conversation list to a given position and records that position as the saved scroll
 * index.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.debug.DebugLog;

final class ScrollToPositionRunnable implements Runnable
{
	final ConversationActivity fragment;
	final int position;
	
	ScrollToPositionRunnable(ConversationActivity activity, int position)
	{
		this.fragment = activity;
		this.position = position;
	}
	
	@Override
	public final void run()
	{
		try
		{
			this.fragment.conversationListView.smoothScrollToPosition(this.position);
			this.fragment.conversationListView.setSelection(this.position);
			DebugLog.logInfo("SmartChat:BaseFragment", "scroll to poistion = " + this.position);
			this.fragment.savedScrollIndex = this.position;
			// scrollPosition and rowId are reset to -1 to clear the pending scroll target. If
			// scrolling throws, the saved index and these fields keep their old values.
			this.fragment.scrollPosition = -1;
			this.fragment.rowId = -1L;
		} catch(Exception e)
		{
			DebugLog.logInfo("SmartChat:BaseFragment", "Can't scroll in CDV because " + e.getMessage());
		}
	}
}
