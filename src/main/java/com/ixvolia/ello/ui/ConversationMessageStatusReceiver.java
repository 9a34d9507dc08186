/*
 * Broadcast receiver bound to a ConversationActivity that reacts to message status updates. While
 * the activity is not finished, it reads the status and type extras and ends MMS processing
 * through RegistrationRulesUtil for an MMS that is sent, in error or downloaded. For the message
 * status action, when the adapter exists, it sets the activity's static messageSent flag and posts
 * message 4 to readHandler with the status and a refresh flag. Before KitKat that post is delayed
 * by 2000 ms, together with a message 10 on refreshHandler; on KitKat and later it is posted with
 * no delay.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.services.messaging.common.MessagingActions;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class ConversationMessageStatusReceiver extends BroadcastReceiver	{
	final ConversationActivity fragment;
	
	ConversationMessageStatusReceiver(ConversationActivity fragment)	{
		this.fragment = fragment;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
        DebugLog.logInfo("SmartChat:BaseFragment",
				"mMessageUpdateReceiver : onReceive Enter; isActivityFinished : "
						+ fragment.activityFinished);
		// A finished activity only gets a warning, and nothing is posted to its handlers.
		if (!fragment.activityFinished) {
	        String action = intent.getAction();
	        DebugLog.logDebug("SmartChat:BaseFragment",
					"mMessageUpdateReceiver onReceive : action : " + action);
			String messageStatus = intent
					.getStringExtra("message_status");
			String messageType = intent
					.getStringExtra("MMS");
			DebugLog.logInfo("SmartChat:BaseFragment",
					"messageStatus : " + messageStatus);
			DebugLog.logInfo("SmartChat:BaseFragment",
					"messageType : " + messageType);
			// This check runs before the action test, so the end of MMS processing is reported for
			// any action that carries these extras.
			if (messageType.equalsIgnoreCase("MMS")
					&& (messageStatus.equals("sent")
							|| messageStatus.equals("error") || messageStatus
								.equals("downloaded"))) {
				DebugLog.logDebug("SmartChat:BaseFragment",
						"Start registration as MMS sent successfully");
				RegistrationRulesUtil.onMMSProcessingEnded();
			}
	        if (action.equals(MessagingActions.MESSAGE_STATUS_ACTION))  {
	        	// A missing adapter means no list is shown yet, so the whole update is skipped,
	        	// including the messageSent flag.
	        	if (fragment.conversationAdapter != null) {
					ConversationActivity.messageSent = true;
					
		    		Message readMessage = fragment.readHandler.obtainMessage(4);
		    		Bundle bundle = new Bundle();
					bundle.putString("message_status", messageStatus);
					bundle.putBoolean("needs_refresh", true);
		        	readMessage.setData(bundle);
		        	// Example: before KitKat, both messages arrive about 2000 ms later. On later
		        	// versions only the read message is sent, and it goes out at once.
		        	if(!AppUtils.isKitKatOrLater()) {
						fragment.refreshHandler.sendEmptyMessageDelayed(10, 2000L);
						fragment.readHandler.sendMessageDelayed(readMessage, 2000L);
					} else  {
						fragment.readHandler.sendMessageDelayed(readMessage, 0L);
					}
				}
	        } 
		} else {
	        DebugLog.logWarn("SmartChat:BaseFragment",
					"Activity does not exists to handle the intent");
		}
	}
}
