/*
 * Handles registration and call-invite events while the conversation activity has not finished.
 * Registration changes become readHandler message 0 for success and 1 for failure or
 * unregistration. Invite events are filtered to the activity's call session, adopting the first
 * session seen, and then trigger a call state refresh.
 */
package com.ixvolia.ello.ui;

import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;

final class SipEventRunnable implements Runnable
{
	final SipBroadcastReceiver receiver;
	final Intent intent;
	
	
	SipEventRunnable(SipBroadcastReceiver receiver, Intent intent)
	{
		this.receiver = receiver;
		this.intent = intent;
	}
	
	@Override
	public final void run()
	{
		DebugLog.logInfo("SmartChat:BaseFragment", "mSipReceiver : onReceive Enter; isActivityFinished : " + this.receiver.fragment.activityFinished);
		if(!this.receiver.fragment.activityFinished)
		{
			String action = this.intent.getAction();
			DebugLog.logDebug("SmartChat:BaseFragment", "mSipReceiver onReceive : action : " + action);
			if("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED".equals(action))
			{
				NgnRegistrationEventArgs registrationArgs = (NgnRegistrationEventArgs)this.intent.getParcelableExtra(NgnEventArgs.EXTRA_EVENT_ARGS);
				// An intent without event args is logged and dropped instead of being
				// dereferenced.
				if(registrationArgs == null)
				{
					DebugLog.logWarn("SmartChat:BaseFragment", "Invalid event args");
					return;
				}
				
				DebugLog.logDebug("SmartChat:BaseFragment", "Inside onReceive event type = " + registrationArgs.getEventType());
				// Event types other than the three listed send no message.
				switch(registrationArgs.getEventType())
				{
				case REGISTRATION_OK:
					this.receiver.fragment.readHandler.sendMessage(this.receiver.fragment.readHandler.obtainMessage(0));
					break;
					
				case REGISTRATION_NOK:
					this.receiver.fragment.readHandler.sendMessage(this.receiver.fragment.readHandler.obtainMessage(1));
					break;
					
				case UNREGISTRATION_OK:
					this.receiver.fragment.readHandler.sendMessage(this.receiver.fragment.readHandler.obtainMessage(1));
				}
			} else if(action.equals(NgnInviteEventArgs.ACTION_INVITE_EVENT))
			{
				NgnInviteEventArgs inviteArgs = (NgnInviteEventArgs)this.intent.getParcelableExtra(NgnEventArgs.EXTRA_EVENT_ARGS);
				if(inviteArgs == null)
				{
					DebugLog.logWarn("SmartChat:BaseFragment", "Invalid event args");
					return;
				}
				
				DebugLog.logDebug("SmartChat:BaseFragment", "Intent ACTION_INVITE_EVENT received for other session Id " + inviteArgs.getSessionId() + " My SessionId" + this.receiver.fragment.sessionId);
				// A session id of 0 means no session is tracked yet; once one is set, invites for
				// any other session are ignored. For example, with 0 tracked, an invite for
				// session 7 sets it to 7, and a later invite for session 9 returns here.
				if(this.receiver.fragment.sessionId != 0L && this.receiver.fragment.sessionId != inviteArgs.getSessionId())
				{
					return;
				}
				
				if(this.receiver.fragment.sessionId == 0L)
				{
					this.receiver.fragment.sessionId = inviteArgs.getSessionId();
				}
				
				DebugLog.logDebug("SmartChat:BaseFragment", "mediaType : " + inviteArgs.getMediaType() + "args.getEventType() : " + inviteArgs.getEventType());
				// The refresh runs for every invite on the tracked session, whatever its event
				// type.
				this.receiver.fragment.refreshCallState();
				switch(inviteArgs.getEventType())
				{
				case CONNECTED:
				case TERMINATED:
					
				default:
				}
			}
		} else
		{
			DebugLog.logInfo("SmartChat:BaseFragment", "mSipReceiver : out of loop :: isActivityFinished : " + this.receiver.fragment.activityFinished);
		}
	}
}
