/*
 * Runs on the UI thread for each broadcast the activity's event receiver gets and dispatches on
 * the intent action. Contact updates are applied directly to the activity. Cellular status and
 * clock changes become messages to the activity's readHandler. Network service state enables or
 * disables the alternate attach button. Nothing happens once the activity has marked itself
 * finished, and unrecognised actions have no effect.
 */
package com.ixvolia.ello.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.cache.ContactService;

import java.util.ArrayList;

final class EventReceiveRunnable implements Runnable
{
	final EventBroadcastReceiver receiver;
	final Intent intent;
	
	
	EventReceiveRunnable(EventBroadcastReceiver receiver, Intent intent)
	{
		this.receiver = receiver;
		this.intent = intent;
	}
	
	@Override
	public final void run()
	{
		DebugLog.logInfo("SmartChat:BaseFragment", "mEventReceiver : onReceive Enter; isActivityFinished : " + this.receiver.fragment.activityFinished);
		// Broadcasts can still be queued after the activity finishes, so this flag keeps every
		// branch from touching a closing activity.
		if(!this.receiver.fragment.activityFinished)
		{
			String action = this.intent.getAction();
			DebugLog.logDebug("SmartChat:BaseFragment", "mEventReceiver onReceive : action : " + action);
			if(action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE"))
			{
				// The static flag is raised before any bundle is read, so it is set even when the
				// intent carries no update bundles.
				ContactService.cacheUpdated = true;
				DebugLog.logInfo("SmartChat:BaseFragment", "ACTION_CONTACT_UPDATE");
				Bundle contactUpdate = this.intent.getBundleExtra("contact_update");
				if(contactUpdate != null)
				{
					DebugLog.logInfo("SmartChat:BaseFragment", "contactUpdate recieved so updating contact Id");
					int contactId = contactUpdate.getInt("contactId");
					ArrayList numberList = contactUpdate.getParcelableArrayList("numberList");
					this.receiver.fragment.updateContactNumbers(numberList, contactId);
				}
				
				// Contact details are refreshed between the two bundles, so number changes from
				// contact_update are already in place before the display-name bundle is applied
				// and the view is redrawn.
				this.receiver.fragment.refreshContactDetails();
				Bundle displayNameUpdate = this.intent.getBundleExtra("display_name_update");
				if(displayNameUpdate != null)
				{
					DebugLog.logDebug("SmartChat:BaseFragment", "displayNameUpdate recieved so updating contact Id : " + displayNameUpdate);
					int contactId = displayNameUpdate.getInt("contactId");
					ArrayList numberList = displayNameUpdate.getParcelableArrayList("numberList");
					this.receiver.fragment.updateContactNumbers(numberList, contactId);
					this.receiver.fragment.setViewForContactOrNonContact();
				}
				
				this.intent.getBooleanExtra("contact_picture", false);
			} else
			{
				Message message;
				if(action.equals("CELLULAR_SERVICE_STATUS"))
				{
					// A missing extra counts as unavailable and sends code 6; an available service
					// sends code 5.
					if(this.intent.getBooleanExtra("isCellularServiceAvailable", false))
					{
						message = this.receiver.fragment.readHandler.obtainMessage(5);
						this.receiver.fragment.readHandler.sendMessage(message);
					} else
					{
						message = this.receiver.fragment.readHandler.obtainMessage(6);
						this.receiver.fragment.readHandler.sendMessage(message);
					}
				} else
				{
					if(action.equals("SmartChat:PhoneStateListener.network_service_state"))
					{
						ConversationActivity activity = this.receiver.fragment;
						boolean attachmentEnabled = ConversationActivity.isAttachmentEnabled();
						// The button is enabled only when it exists and attachments are allowed.
						// Otherwise an existing button is disabled, and a missing button is left
						// alone.
						if(this.receiver.fragment.attachButtonAlt != null && attachmentEnabled)
						{
							this.receiver.fragment.attachButtonAlt.setEnabled(true);
							return;
						}
						
						if(this.receiver.fragment.attachButtonAlt != null)
						{
							this.receiver.fragment.attachButtonAlt.setEnabled(false);
						}
						return;
					}
					
					if(action.equals("android.intent.action.TIME_SET") || action.equals("android.intent.action.DATE_CHANGED"))
					{
						// Clock changes ask for a list refresh with only needs_refresh set,
						// leaving every other refresh field to the receiving handler's defaults.
						Message refreshMessage = this.receiver.fragment.readHandler.obtainMessage(4);
						Bundle data = new Bundle();
						data.putBoolean("needs_refresh", true);
						refreshMessage.setData(data);
						this.receiver.fragment.readHandler.sendMessage(refreshMessage);
						return;
					}
				}
			}
		} else
		{
			DebugLog.logInfo("SmartChat:BaseFragment", "mEventReceiver : out of loop :: isActivityFinished : " + this.receiver.fragment.activityFinished);
		}
	}
}
