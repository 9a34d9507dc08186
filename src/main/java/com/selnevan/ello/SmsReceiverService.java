/*
 * Handles incoming SMS intents on a background handler thread: onStartCommand queues each intent
 * with its start id, and ServiceHandler processes them one at a time. For SMS_RECEIVED it acts
 * only when the app is not the default SMS app; for SMS_DELIVER it writes the messages into the
 * system inbox itself. Both paths first delete the SmsSender.selfSmsText and configured
 * config-push texts from the SMS provider and may pass the bundle on for activation. They then
 * skip those control texts when updating threads and notifications. The start id is released at
 * the end of handleMessage.
 */
package com.selnevan.ello;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.SmsSender;

public class SmsReceiverService extends Service  {
    private ServiceHandler serviceHandler;
    /**
     * Belongs to the HandlerThread started in onCreate; onDestroy quits it, which also drops any
     * queued intents not yet handled.
     */
    private Looper looper;

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    public IBinder onBind(Intent intent) {
       return null;
    }

    public void onCreate() {
    	DebugLog.logInfo(TAG, "Enter onCreate");
        // The work, including the 500 ms pause below, runs on this background-priority thread
        // rather than the main thread.
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
    }

    public void onDestroy() {
       looper.quit();
    } 
    
    public int onStartCommand(Intent intent, int flags, int startid)
    {
    	DebugLog.logInfo(TAG, "Enter onStartCommand");
     
        // arg1 carries the start id so the handler can release exactly this start once it is done.
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startid;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
        
        // START_NOT_STICKY: if the process is killed, the service is not recreated just to
        // redeliver a missing intent.
        return Service.START_NOT_STICKY;
    }
    
    private static final String TAG = "SmartChat:SmsReceiverService";
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
       
        @TargetApi(Build.VERSION_CODES.KITKAT) @Override
        public final void handleMessage(Message msg) {            
            int startId = msg.arg1;
            AppLibRegistry.getAppHost();
            Intent intent = (Intent)msg.obj;
            // A null intent skips all processing but still reaches the start-id release at the
            // end.
            if(intent != null) {
	            final String action = intent == null ? null : intent.getAction(); 
				// Read once per intent and may be null. equalsIgnoreCase(null) is false, so with
				// no push text configured only the self SMS text is filtered below.
				String configPushText = Engine.initMediaStack().getSettings().getString(ConfigKeys.CONFIG_PUSH_TEXT, null);
	            DebugLog.logInfo(TAG, "intent != null; action = "+action);
	            if(Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) { 
		            // The condition reduces to not KitKat-or-later, or not the default SMS app; on
		            // KitKat and later, the default app is handled through SMS_DELIVER instead.
		            if(!AppUtils.isKitKatOrLater() ||
			            	(AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2())) {
		            	// Control-text deletion and the activation hand-off run before the pause
		            	// and the thread updates below.
		            	handleSmsReceieved(intent);
		            	try {
							// The handler thread waits 500 ms here; an interrupt is only printed,
							// and processing carries on.
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
		            	SmsMessage[] messages = Telephony.Sms.Intents
		                        .getMessagesFromIntent(intent);
						for(SmsMessage message: messages) {
	            			String body = message.getMessageBody();
	            			String containedNumber = message.getOriginatingAddress();
	            			// Control texts are skipped. Every other part updates its sender's
	            			// thread as received SMS and notifies unless the number is from a
	            			// visible CDV.
	            			if(body != null && (body.equalsIgnoreCase(SmsSender.selfSmsText) || body.equalsIgnoreCase(configPushText))) {
	            				DebugLog.logInfo(TAG, "CS Procedure/Config Push SMS received. Do not update into Native DB in received");
	            			} else {
	            				ThreadResolver.updateThread(containedNumber, "received", "SMS");
	            				DebugLog.logInfo(TAG, "sendNotificationUpdateBroadcast : number : "+containedNumber);
	            				if(!AppUtils.isNumberFromVisibleCdv(containedNumber)) {
	            					// The first notification flag follows VOICE_NOTIFICATION,
	            					// which counts as true when unset.
	            					boolean voiceNotification = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.VOICE_NOTIFICATION, true);
	            					if(voiceNotification) {
	            						ThreadResolver.sendNotificationUpdate(true, true, true);
	            					} else {
		            					ThreadResolver.sendNotificationUpdate(false, true, true);
	            					}
	            				}
	            			}
	            		}
		            }	            
	            } else if(Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)) {  	
		            // body collects the parts from the first non-control sender, and
		            // currentOriginAddr holds that sender.
		            StringBuilder body = null;
		            String currentOriginAddr = null;
	        	    handleSmsReceieved(intent);
		            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		            ContentValues contentVal;
		            // Parts from the first sender are joined into one message; parts from other senders are stored one by one.
		            for(SmsMessage message: messages) {
		            	String messageBody = message.getMessageBody();
		            	DebugLog.logDebug(TAG,"messageBody deliver: "+messageBody);
		            	if(messageBody != null && (messageBody.equalsIgnoreCase(SmsSender.selfSmsText) || messageBody.equalsIgnoreCase(configPushText))) {
		            		DebugLog.logInfo(TAG, "CS Procedure/Config Push SMS received. Do not update into Native DB in deliver");
		            	} else {
		            		boolean sameNumber;
		            		String originAddr = message.getOriginatingAddress();
		            		// The first non-control part sets the current sender. Example: parts
		            		// X1 and X2 from X and Y1 from Y give one row "X1X2" for X written
		            		// after the loop, while Y1 gets its own row inside the loop, so Y's
		            		// row is inserted first.
		            		if(currentOriginAddr != null) {
		                    	sameNumber = originAddr.equals(currentOriginAddr);
		                	} else {
		               	 		currentOriginAddr = originAddr;
		               	 		sameNumber = true;
		                	}
		            		if(sameNumber) {
		                   	 	if(body == null){
		                   	 		body = new StringBuilder();
		                   	 	}
		                   	 	DebugLog.logDebug(TAG, "appending : "+messageBody);
		                   	 	body.append(messageBody);
		                	} else {
		                   		// A part from a different sender is stored at once as its own
		                   		// inbox row.
		                   		contentVal = new ContentValues();
		                   		contentVal.put(Telephony.Sms.ADDRESS, originAddr);
		                   		contentVal.put(Telephony.Sms.BODY, messageBody);
		                   		// On dual SIM, the subscription column name comes from
		                   		// DeviceManager.getMeid(). Columns named sim_slot, phone_id,
		                   		// sim_id or sub_id get the slot extra, and any other column gets
		                   		// the subscription id; nothing is added when the subscription id
		                   		// is -1.
		                   		if(AppUtils.hasDualSim()) {
		                   			final int lastSubId = DeviceManager.getInstance(NgnAppInfo.getContext()).getSubIdFromIntent(intent);
		                   			final int slotId = intent.getExtras().getInt("slot");
		                   			final String smsSubscriptionColumn = DeviceManager.getInstance(NgnAppInfo.getContext()).getMeid(); 
		                   			DebugLog.logDebug(TAG, "subscriptionId : "+lastSubId+" slotId : "+slotId+" smsSubscriptionColumn : "+smsSubscriptionColumn);
			                   		if(-1 != lastSubId) {
			                   			if(smsSubscriptionColumn.equals("sim_slot")||smsSubscriptionColumn.equals("phone_id")
			             						||smsSubscriptionColumn.equals("sim_id")||smsSubscriptionColumn.equals("sub_id")) 
			                   			{
			                   				contentVal.put(smsSubscriptionColumn, slotId);
			                   			} else {
			                   				contentVal.put(smsSubscriptionColumn, lastSubId);
			                   			}
			                   			// When the messages table also has phone_id and it is not
			                   			// the chosen column, phone_id is set to 0 as well.
			                   			if(DeviceManager.getInstance(NgnAppInfo.getContext()).hasPhoneIdInMessages() && !smsSubscriptionColumn.equalsIgnoreCase("phone_id")) {
			                   				DebugLog.logDebug(TAG, "Phone ID and Subscription columns are different so insert phone_id");
			                   				contentVal.put("phone_id", 0);
			                   			}
			                   		}
		                   		}
		                   		// Numbers from a visible CDV are stored already read and, below,
		                   		// raise no notification.
		                   		if(AppUtils.isNumberFromVisibleCdv(originAddr)) {
		                   			contentVal.put(Telephony.Sms.READ, 1);
		                   		} else {
		                   			contentVal.put(Telephony.Sms.READ, 0);
		                   		}
		            			// Inserts through this service's own resolver into the inbox; only
		            			// the default SMS app can write there on KitKat and later.
		            			getContentResolver().insert(
			                    Telephony.Sms.Inbox.CONTENT_URI, contentVal);	
		            			ThreadResolver.updateThread(originAddr, "received", "SMS");
		            			DebugLog.logInfo(TAG, "sendNotificationUpdateBroadcast : number : "+originAddr);
		                    	if(!AppUtils.isNumberFromVisibleCdv(originAddr)) {
		                    		boolean voiceNotification = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.VOICE_NOTIFICATION, true);
		                    		if(voiceNotification) {
		                    			ThreadResolver.sendNotificationUpdate(true, true, true);
		                    		} else {
		                    			ThreadResolver.sendNotificationUpdate(false, true, true);
		                    		}
		                    	}
		                    }
		                }
			        }
		            // body stays null when every part was a control text or there were no parts.
		            // Otherwise the joined text is written once for the first sender, using the
		            // same column, read and notification rules as above.
		            if(body != null) {
		                String messageBody = body.toString();
		                contentVal = new ContentValues();
		                contentVal.put(Telephony.Sms.ADDRESS, currentOriginAddr);
		                contentVal.put(Telephony.Sms.BODY, messageBody);
		            	if(AppUtils.hasDualSim()) {
		            		final int lastSubId = DeviceManager.getInstance(NgnAppInfo.getContext()).getSubIdFromIntent(intent);
		            		final int slotId = intent.getExtras().getInt("slot");
		            		final String smsSubscriptionColumn = DeviceManager.getInstance(NgnAppInfo.getContext()).getMeid();
			                DebugLog.logDebug(TAG,"subscriptionId : "+lastSubId+" slotId : "+slotId+" smsSubscriptionColumn : "+smsSubscriptionColumn);
			                if(-1 != lastSubId) {
			                	if(smsSubscriptionColumn.equals("sim_slot") || smsSubscriptionColumn.equals("phone_id")
			                				|| smsSubscriptionColumn.equals("sim_id") || smsSubscriptionColumn.equals("sub_id")) 
			                	{
			                		contentVal.put(smsSubscriptionColumn, slotId);
			                	} else {
			                		contentVal.put(smsSubscriptionColumn, lastSubId);
			                	}
			                	if(DeviceManager.getInstance(NgnAppInfo.getContext()).hasPhoneIdInMessages()&& !smsSubscriptionColumn.equalsIgnoreCase("phone_id")) {
			                		DebugLog.logDebug(TAG,"Phone ID and Subscription columns are different so insert phone_id");
			                		contentVal.put("phone_id", 0);
			                	}
			                }
		            	}
		            	if(AppUtils.isNumberFromVisibleCdv(currentOriginAddr)) {
		            		contentVal.put(Telephony.Sms.READ, 1);
		            	} else {
		            		contentVal.put(Telephony.Sms.READ, 0);
		            	}
		                getContentResolver().insert(
		                    Telephony.Sms.Inbox.CONTENT_URI, contentVal);	
		                ThreadResolver.updateThread(currentOriginAddr, "received", "SMS");
		                DebugLog.logInfo(TAG, "sendNotificationUpdateBroadcast : number : "+currentOriginAddr);
		            	if(!AppUtils.isNumberFromVisibleCdv(currentOriginAddr)) {
		            		boolean voiceNotification = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.VOICE_NOTIFICATION, true);
		            		if(voiceNotification) {
		            			ThreadResolver.sendNotificationUpdate(true, true, true);
		            		} else {
		            			ThreadResolver.sendNotificationUpdate(false, true, true);
		            		}
		            	}
		            }
				}
            }
            // Reached for every message, including a null intent or an action matched by neither
            // branch, so each start id is released.
            SmsReceiver.finishStartingServiceLogged(SmsReceiverService.this, startId);
        }
        
        /**
         * For each part, the self SMS text deletes every provider row with that exact body, and
         * failures are only logged. A config-push text deletes rows with its body and notifies
         * ConfigPullOnVersion; an exception there is not caught here and reaches handleMessage.
         * After all parts, the bundle goes to activation only if it exists and activation is in
         * progress.
         */
        private void handleSmsReceieved(Intent intent) {
        	DebugLog.logInfo(TAG, "Inside handleSmsReceieved");
    	    Bundle bundle = intent.getExtras();
        	SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
    		for(SmsMessage message: messages) {
    			String messageText = message.getMessageBody(); 
				if(messageText != null && messageText.equalsIgnoreCase(SmsSender.selfSmsText)) {	
	        		try {		        		
		            	DebugLog.logInfo(TAG, "CS Procedure SMS received. Delete it from Native DB");
		            	Uri smsUri = Uri.parse("content://sms/");
		            	final String deleteSms = "body = ?";
		            	final String[] replaceCodes = {SmsSender.selfSmsText};
		            	int delRow = NgnAppInfo.getContext().getContentResolver().delete(smsUri,deleteSms,replaceCodes);
		            	DebugLog.logDebug(TAG, "deleted rows : "+delRow);
	        		} catch (Exception e) {
	        			DebugLog.logDebug(TAG, "No rows deleted. "+e.getMessage());
	        			e.printStackTrace();
	            	}
				} else if(messageText != null) {
					AppLibRegistry.getAppHost();
					if(CarrierRules.isConfigPush(messageText)) {
						DebugLog.logInfo(TAG, "COnfig push SMS received. Delete it from Native DB");
		            	final Uri smsUri = Uri.parse("content://sms/");
		            	final String deleteSms = "body = ?";
		            	final String[] replaceCodes = {messageText};	
		            	final int delRow = NgnAppInfo.getContext().getContentResolver().delete(smsUri,deleteSms,replaceCodes);
			            	
		            	DebugLog.logDebug(TAG, "No of deleted rows : delRow : "+delRow);
		            	ConfigPullOnVersion.getInstance().onConfigPushSmsReceived();
					}
				}
			}
    		// This check runs once after the loop, whatever the parts contained.
    		if(bundle == null || !AppLibRegistry.appLib.isActivationInProgress()) {
    			DebugLog.logInfo(TAG, "Freak SMS received");
    			return;		
    		}
    		DebugLog.logInfo(TAG, "Sending SMS for service activation");
    		AppLibRegistry.appLib.sendActivationSms(SmsReceiverService.this, bundle);
    	}

    }
}
