/*
 * Handler that turns integer message codes into view updates on the conversation activity. Codes 0
 * and 1 set the registration status and redraw the status views. Code 3 hides the soft keyboard,
 * code 4 refreshes the conversation list, and codes 5 and 6 refresh the call state. Code 2 or any
 * other code does nothing.
 */
package com.ixvolia.ello.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.utils.MessageMode;

final class ViewUpdateHandler extends Handler
{
	final ConversationActivity fragment;
	
	ViewUpdateHandler(ConversationActivity activity)
	{
		this.fragment = activity;
	}
	
	@Override
	public final void handleMessage(Message message)
	{
		DebugLog.logDebug("SmartChat:BaseFragment", "myViewUpdateHandler handleMessage : " + message.what);
		InputMethodManager inputManager;
		RelativeLayout layout = (RelativeLayout)this.fragment.findViewById(2131493037);
		switch(message.what)
		{
		case 0:
			this.fragment.updateRegistrationStatus(0);
			this.fragment.refreshStatusViews();
			break;
			
		case 1:
			this.fragment.updateRegistrationStatus(1);
			this.fragment.refreshStatusViews();
			break;
			
		case 2:
		default:
			break;
			
		case 3:
			inputManager = (InputMethodManager)this.fragment.getSystemService("input_method");
			// The keyboard is hidden from the message box's window if that is shown, otherwise
			// from the layout's window. If neither is shown, nothing is hidden.
			if(this.fragment.typeMessage.isShown())
			{
				inputManager.hideSoftInputFromWindow(this.fragment.typeMessage.getWindowToken(), 0);
				return;
			}
			
			if(layout.isShown())
			{
				inputManager.hideSoftInputFromWindow(layout.getWindowToken(), 0);
				return;
			}
			break;
			
		case 4:
			// While forwarding is in progress, the refresh request is dropped, not queued.
			if(!this.fragment.forwardSmsFlag)
			{
				DebugLog.logInfo("SmartChat:BaseFragment", "REFRESH_LIST called");
				Bundle data = message.getData();
				boolean needsRefresh = data.getBoolean("needs_refresh");
				boolean noRefresh = data.getBoolean("no_refresh");
				// Missing keys take defaults. A bundle holding only needs_refresh=true, like the
				// one EventReceiveRunnable builds for clock changes, gives noRefresh false,
				// eventId and eventType -1, and dbChangeType the BULK ordinal.
				int eventId = data.getInt("event_id", -1);
				int eventType = data.getInt("event_type", -1);
				int dbChangeType = data.getInt("db_change_type", MessageMode.DbAction.BULK.ordinal());
				// cdvLoading is raised before the refresh starts.
				this.fragment.cdvLoading = true;
				this.fragment.refreshConversationList(needsRefresh, noRefresh, eventId, eventType, dbChangeType);
				DebugLog.logInfo("SmartChat:BaseFragment", "REFRESH_LIST called==> isNeedsRefresh==>" + needsRefresh + " isNoRefresh =>" + noRefresh + " eventId=>" + eventId + " eventType=>" + eventType + " dbChangeType=>" + dbChangeType);
				return;
			}
			break;
			
		case 5:
			this.fragment.refreshCallState();
			break;
			
		case 6:
			this.fragment.refreshCallState();
		}
	}
}
