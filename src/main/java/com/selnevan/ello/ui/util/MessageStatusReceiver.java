/*
 * Handles broadcasts that report the result of an SMS send. For normal sends, it maps the result
 * code to a sent or failed row in the system SMS store. It then notifies listeners and updates the
 * messaging service's state, and may raise a failure notification. For the RO send, it deletes the
 * self-addressed SMS row and then resumes a pending handover or a cellular-routed MMI call.
 */
package com.selnevan.ello.ui.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;

public class MessageStatusReceiver extends BroadcastReceiver {
	static private String TAG = "SmartChat:MessageStatusReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.logInfo(TAG, "onReceive: MessageStatusReceiver onReceive for intent" + intent.getAction());
		if (("com.selnevan.ello.SMS_SENT".equals(intent.getAction()))
			|| ("com.selnevan.ello.SMS_SENT_LAST_SEG".equals(intent.getAction()))) {
			// sntStatus only gates the database update (2 success, 3 failure), while status is
			// what updateMsgState receives (1 sent, 3 error).
			int status, sntStatus=0;
			boolean sentStatus = false;
			boolean isLastSegment= false;
			// Both accepted actions set this flag, so every send result reaches the update block
			// below.
			if(("com.selnevan.ello.SMS_SENT_LAST_SEG".equals(intent.getAction()))
					|| ("com.selnevan.ello.SMS_SENT".equals(intent.getAction()))){
				isLastSegment = true;
			}
			Uri messageUri = intent.getData();
			int msgId = Integer.parseInt(messageUri.getLastPathSegment());
			final String SMS_URI = "content://sms/";
			ContentValues values = new ContentValues();
			DebugLog.logDebug(TAG, " Received GetResultCode():" + getResultCode());
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				values.put(Sms.STATUS, "-1");
				values.put(Sms.TYPE, Sms.MESSAGE_TYPE_SENT);
				sentStatus = false;
				sntStatus = 2;
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			case SmsManager.RESULT_ERROR_NO_SERVICE:
			case SmsManager.RESULT_ERROR_NULL_PDU:
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				DebugLog.logVerbose(TAG, "RESULT_ERROR_GENERIC_FAILURE | RESULT_ERROR_NO_SERVICE | "
						+ "RESULT_ERROR_NULL_PDU | RESULT_ERROR_RADIO_OFF");
				values.put(Sms.STATUS, "-1");
				values.put(Sms.READ, 1);
				values.put(Sms.ERROR_CODE, getResultCode());
				values.put(Sms.TYPE, Sms.MESSAGE_TYPE_FAILED);
				sentStatus = true;
				sntStatus = 3;
				break;
			// Like the named errors, this marks the row failed, but it sets neither READ nor
			// ERROR_CODE.
			default:
				// any other result code is treated as a failure
				values.put(Sms.STATUS, "-1");
				values.put(Sms.TYPE, Sms.MESSAGE_TYPE_FAILED);
				sentStatus = true;
				DebugLog.logDebug(TAG," Received  staus as Failed");
				sntStatus = 3;
				break;
			}
			Uri uri = Uri.parse(SMS_URI);
			Cursor cursor = null;
			String number = null;
			if(isLastSegment || sentStatus){
				try{
					// Reads the row's current type and address before updating, so that a later
					// segment's result cannot overwrite a failure already recorded for an earlier
					// one.
					cursor = NgnAppInfo.getContext().getContentResolver().query(messageUri, null, Sms._ID+" = ? ",
						new String[]{""+msgId},null);
					if(cursor != null){
						if(cursor.getCount()>0){
							cursor.moveToNext();
							int type = cursor.getInt(cursor.getColumnIndex(Sms.TYPE));
							number  = cursor.getString(cursor.getColumnIndex(Sms.ADDRESS));
							DebugLog.logDebug(TAG,"msgtype from DB : "+type+" number : "+number);
							// Returning here skips the update, the broadcast and the state change,
							// so an earlier segment's FAILED or QUEUED type is kept.
							if(type ==Sms.MESSAGE_TYPE_FAILED || type ==Sms.MESSAGE_TYPE_QUEUED){
								DebugLog.logDebug(TAG," Send for previous segment has failed, hence do not update the SMS DB");
								return;
							}
						}
					}
				}catch(Exception e){
					DebugLog.logError(TAG, e.toString());
				}finally{
					if(cursor != null){
						cursor.close();
					}
				}
				DebugLog.logDebug(TAG, " updated messageUri : " + messageUri + " msgId : " + msgId +
						" type : " + sntStatus);
				// The update needs a positive id and a chosen status; an id of 0 leaves the row
				// untouched but still broadcasts below.
				if (msgId > 0 && sntStatus > 0) {
					NgnAppInfo.getContext().getContentResolver().update(uri, values, Sms._ID + " = ? ",
							new String[] { "" + msgId });
				}

				if (sentStatus) {
					// The failure notification is raised only for MT messages whose number is not
					// from a visible CDV; its first argument follows the SMS_FAILURE_NOTIFICATION
					// setting, which defaults to true.
					if (ThreadResolver.isMtMessage(msgId)) {
						Engine.initMediaStack().getMessagingService().handleFailedMtMessage(number, msgId);
						if (!AppUtils.isNumberFromVisibleCdv(number)) {
							Engine s = Engine.initMediaStack();
							if (s.getSettings().getBoolean(ConfigKeys.SMS_FAILURE_NOTIFICATION, true))
								ThreadResolver.showSmsFailureNotification(true, true, true);
							else
								ThreadResolver.showSmsFailureNotification(false, true, true);
						}
					}
					ThreadResolver.broadcastMessageStatus(number, "error", "SMS");
					status = 3;
				} else {
					DebugLog.logDebug(TAG, " Broadcast Sent");
					ThreadResolver.broadcastMessageStatus(number, "sent", "SMS");
					status = 1;
				}
				// Runs for both outcomes, after the broadcast, with 1 for sent and 3 for error.
				Engine.initMediaStack().getMessagingService().updateMsgState(msgId, status);
			}
		} else if("com.selnevan.ello.RO_SMS_SENT".equals(intent.getAction())){
			
			// Each result code is only logged here; success and failure take the same path below.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				DebugLog.logDebug(TAG, "RO SMS Sent successfully");
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				DebugLog.logDebug(TAG, "RO SMS Generic Failure");
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				DebugLog.logDebug(TAG, "RO SMS No Service");
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				DebugLog.logDebug(TAG, "RO SMS Null PDU");
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				DebugLog.logDebug(TAG, "RO SMS Radio Power Off");
				break;
			default:
				DebugLog.logDebug(TAG, "RO SMS Default");
				break;
			}

			// in case of success and failure remove the self SMS entry from the SMS DB

			try {

				Uri uri = Uri.parse("content://sms/");
				String where = "body = ?";
				// Matches rows by exact body text, so any stored message whose body equals
				// SmsSender.selfSmsText is deleted too.
				String[] args = { SmsSender.selfSmsText };
				int deletedRows = NgnAppInfo.getContext().getContentResolver().delete(uri, where, args);
				DebugLog.logDebug(TAG, "deleted rows : " + deletedRows);
			} catch (Exception e) {
				DebugLog.logDebug(TAG, "No rows deleted. " + e.getMessage());
				e.printStackTrace();
			}

			// A running handover timer takes precedence; the MMI cellular route is tried only when
			// no handover is pending and an MMI number is set.
			if(HandoverUtil.isHOTimerRunning()){
				DebugLog.logInfo(TAG, "HO timer runnning place handoverCall");
				// handoverReady is set before performHandoverCall, so the call sees the flag
				// already set.
				HandoverUtil.handoverReady = true;
				HandoverUtil.performHandoverCall();
			}
			else if(RegistrationRulesUtil.isSocTimerRunning() && RegistrationRulesUtil.mmiNumber != null){
				DebugLog.logInfo(TAG, "Soc timer is runnning for Mmi command, place call over cellular");
				RegistrationRulesUtil.routeCallOverCellular();
			}
		}
	}

}
