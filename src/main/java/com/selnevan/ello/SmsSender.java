/*
 * Resends SMS rows left pending in the device's SMS content provider, and reports whether the
 * network operator is known. sendPendingSms queries rows whose status is -1 and type is 6. It
 * marks each one as read outbox with status 64, splits its body with SmsManager, and sends every
 * part with one sent and one delivery PendingIntent aimed at MessageStatusReceiver. The static
 * sendingInProgress flag is raised for the length of that call, so other code can see that a
 * resend is under way.
 */
package com.selnevan.ello;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ui.util.MessageStatusReceiver;

import java.util.ArrayList;

public final class SmsSender {

    /**
     * Set true on entry to sendPendingSms and back to false after the cursor is closed; it is a
     * plain static field with no locking.
     */
    public static boolean sendingInProgress = false;

    /**
     * Returns false only when the network operator is known but empty.
     */
    public static boolean isConfigured(final Context context) {
        boolean isConfigured = true;
        final TelephonyInfo tInfo = TelephonyInfo.getInstance(context);
        final String operatorNumeric = tInfo.getNetworkOperator();
        
        // The negated test is true only for a non-null empty operator; for null the inner null
        // check is true, the negation is false, and the method keeps returning true.
        if (!(operatorNumeric == null || !operatorNumeric.equals(""))) {
            isConfigured = false;
        }
        
        return isConfigured;
    }
    
    @TargetApi(19)
    public static void sendPendingSms() {
        DebugLog.logDebug("SmartChat:SendPendingSms", "INSIDE send()");
        sendingInProgress = true;

        Cursor c = null;
        final Uri allSmsNoStatusUri = Uri.parse("content://sms/");

        try {
            // Get SMS messages where status equals None. 
            c = NgnAppInfo.getContext().getContentResolver().query(allSmsNoStatusUri,
                new String[] { "_id", "address", "body" },
                "status = '-1' AND type = '6'",
                null, null);

            // A null cursor or zero rows skips straight to the finally block, so the flag is still
            // reset afterwards.
            if (c != null && c.getCount() > 0) {
                DebugLog.logDebug("SmartChat:SendPendingSms", "Total Pending SMS: " + c.getCount());

                // Rows are visited by position, and a row whose move fails is skipped without
                // ending the loop.
                for (int i = 0; i < c.getCount(); i++)
                {
                    // Select the next SMS
                    if (c.moveToPosition(i))
                    {
                        final String pendingSmsId = c.getString(c.getColumnIndex("_id"));
                        final String address = c.getString(c.getColumnIndex("address"));
                        final String message = c.getString(c.getColumnIndex("body"));
                        DebugLog.logDebug("SmartChat:SendPendingSms", "address,message" + address + "," + message);

                        Uri smsUri = Uri.parse("content://sms/" + pendingSmsId);
                        
                        // Update status to OUTBOX
                        ContentValues cv = new ContentValues();
                        // The row is changed before any send is tried, so even when divideMessage
                        // gives no parts or sending throws, it no longer matches the status -1,
                        // type 6 query and a later call will not pick it up again.
                        final int READ = 1;
                        cv.put("read", READ);
                        final int TYPE_OUTBOX = 4;
                        cv.put("type", TYPE_OUTBOX);
                        final String STATUS_HARD_LOCAL_PHONE = "64";
                        cv.put("status", STATUS_HARD_LOCAL_PHONE);
                        
                        // Updating through the base URI with an _id selection touches only this
                        // row.
                        NgnAppInfo.getContext().getContentResolver()
                                .update(allSmsNoStatusUri, cv, "_id = ? ", new String[] { pendingSmsId + "" });
                    
                        // Now retry sending the SMS
                        SmsManager smsManager = SmsManager.getDefault();
                        ArrayList<String> dividedMessages = smsManager.divideMessage(message);
                
                        int partCount = dividedMessages.size();
                        // An empty split skips to the next row with nothing sent.
                        if (partCount == 0) {
                            DebugLog.logInfo("SmartChat:SendPendingSms",
                                "SmsMessageSender.sendMessage: divideMessage returned empty messages. Original message is \""
                                    + message + "\"");
                            continue;
                        }
                        // created sentIntents and deliveryIntents list required by SmsManager.sendMultipartTextMessage().
                        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(partCount);
                        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(partCount);
                
                        // Each part gets one entry in both lists; for 3 parts sentIntents holds
                        // SMS_SENT, SMS_SENT, SMS_SENT_LAST_SEG, so MessageStatusReceiver can tell
                        // when the result for the final segment arrives.
                        for (int partIndex=0; partIndex < partCount; partIndex++) {
                            // Register for delivery SMS Intent
                            PendingIntent deliveryIntent = PendingIntent.getBroadcast(NgnAppInfo.getContext(), 0, 
                                    new Intent("com.selnevan.ello.SMS_DELIVERY", smsUri, NgnAppInfo.getContext(), MessageStatusReceiver.class), 0);
                            // Every part uses the same action, data URI and component with request
                            // code 0 and flags 0, so getBroadcast returns one PendingIntent reused
                            // for every part; the same holds for the non-last sent intents.
                            deliveryIntents.add(deliveryIntent);                            
                            String actionName;
                
                            if (partIndex == partCount-1) {
                                actionName = "com.selnevan.ello.SMS_SENT_LAST_SEG";
                                DebugLog.logDebug("SmartChat:SendPendingSms", "Send SMS_SENT_ACTION_LAST_SEG smsUri:" + smsUri);
                            } else {
                                actionName = "com.selnevan.ello.SMS_SENT";
                                DebugLog.logDebug("SmartChat:SendPendingSms", "Send SMS_SENT_ACTION smsUri:" + smsUri);
                            }
                            final PendingIntent fi = PendingIntent.getBroadcast(NgnAppInfo.getContext(), 0, new Intent(actionName, smsUri, NgnAppInfo.getContext(),
                                    MessageStatusReceiver.class), 0);
                            sentIntents.add(fi);
                        }
                
                        // Send failures are caught per message, so one bad address or body does
                        // not stop later rows, and the analytics call runs only after a send that
                        // did not throw.
                        try {
                            DebugLog.logDebug("SmartChat:SendPendingSms", "sendMultipartTextMessage");
                            smsManager.sendMultipartTextMessage(address, null, dividedMessages, sentIntents, deliveryIntents);
                            AnalyticsLogger.logAppMoSms2();
                        } catch (Exception e) {
                            DebugLog.logError("SmartChat:SendPendingSms", "SmsMessageSender.sendMessage: caught " + e +
                                " from SmsManager.sendTextMessage()");
                        }
                    }
                }
            }
        } catch (final Exception e) {
            // An exception from the query or an update ends the whole loop; the finally block
            // still closes the cursor, and the flag is cleared after it.
            DebugLog.logError("SmartChat:SendPendingSms", e.getMessage());
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        sendingInProgress = false;
    }
}
