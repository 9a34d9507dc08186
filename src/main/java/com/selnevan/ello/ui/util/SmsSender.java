package com.selnevan.ello.ui.util;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.Toast;

import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.cache.NgnShimLayerService;
import com.selnevan.ello.ngn.sip.NgnMessagingSession;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.UriUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.remotetester.TestResponseSender;
import com.selnevan.ello.services.messaging.sms.SmsMessagingService;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.ui.model.AttachmentState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Has only static members, so every field below is one shared state for the whole process and is
 * carried from one call to the next.
 */
public final class SmsSender
{
    /**
     * The body that forceLocationUpdate sends. sendSmsMessage compares each body to it, ignoring
     * case, and lets a matching body go out directly through SmsManager even when the app is not
     * the default SMS app. The field is public and not final, so changing it changes both the text
     * that is sent and that check.
     */
    public static String selfSmsText = "Self SMS for CS Procedure";

    /**
     * Non-null only while a Wi-Fi group send still has members left to serve. The first member in
     * the set is the one currently being sent to. resendAllPendingWiFiSms checks this field before
     * it looks at the pending queue.
     */
    public static GroupSendState groupCache = null;
    /**
     * Non-null only while a multi-part Wi-Fi message still has chunks to send. Its fields are
     * reused: count holds the provider row id, label holds the recipient, flags holds the total
     * segment count, kind holds the last segment number sent, mode holds the status flag, enabled
     * holds the emoji flag and entries holds the chunks not yet sent.
     */
    public static AttachmentState chunkCache = null;
    /**
     * Written on every divideMessageInChunks call, read by getChunkSize to choose the chunk
     * budget, and set back to false by sendSmsRequestToNetwork once the first chunk has gone out.
     */
    public static boolean hasEmoji = false;

    /**
     * Sends selfSmsText to the self-SMS address from settings. When that setting is null or empty,
     * it sends to the normalized public identity instead. It returns true in every case, because
     * send errors are only logged inside sendSmsMessage.
     */
    public static boolean forceLocationUpdate()
    {
        DebugLog.logInfo ( "SmartChat:SendSMSMessage", "forceLocationUpdate enter" );
        String sendSmsText = selfSmsText;
        NgnSettings settings = Engine.initMediaStack().getSettings();
        String selfSMSAddrStr = settings.getString (ConfigKeys.SELF_SMS_ADDRESS, ConfigKeys.DEFAULT_SELF_SMS_ADDRESS);
        DebugLog.logInfo ( "SmartChat:SendSMSMessage", "forceLocationUpdate enter" + selfSMSAddrStr );
        // A null address and an empty address both take the fallback branch.
        if (selfSMSAddrStr != null && !selfSMSAddrStr.isEmpty())
        {
            DebugLog.logInfo(
                "SmartChat:SendSMSMessage",
                "forceLocationUpdate received selfSMSAddress");

            DebugLog.logDebug ( "SmartChat:SendSMSMessage", "RoveOut SMS Number is " + selfSMSAddrStr
                + " : " + selfSMSAddrStr);
            sendSmsMessage(selfSMSAddrStr, sendSmsText);
        }
        else
        {
            DebugLog.logInfo(
                "SmartChat:SendSMSMessage",
                "forceLocationUpdate no selfSMSAddress");

            DebugLog.logDebug ( "SmartChat:SendSMSMessage", "Didn't receive ConfigurationEntryCode" );
            // This literal is only the default that getString returns when PUBLIC_IDENTITY is
            // unset. The value that is sent is whatever normalizeNumber makes of the setting.
            String configKey = "sip:+12345@messaging.example";

            // normalize the phone number in the string
            String normalizedNumber = UriUtils.normalizeNumber(
                settings.getString(ConfigKeys.PUBLIC_IDENTITY, configKey));
            sendSmsMessage(normalizedNumber, sendSmsText);
        }

        return true;
    }

    /**
     * Takes one of two paths. The direct path sends one text through SmsManager with a sent
     * broadcast and no delivery report. The other path only opens the default SMS app's compose
     * screen with the number and body filled in, so nothing is sent unless the user sends it
     * there.
     */
    private static void sendSmsMessage(String selfSMSAddr, String sendSmsText) {

        DebugLog.logInfo ( "SmartChat:SendSMSMessage", "Enter sendSMS message: " + sendSmsText );

        // The direct send runs when AppUtils reports this app as the default SMS app, or when the
        // body is the self-location text. So forceLocationUpdate always takes this branch.
        if (AppUtils.isDefaultSmsApp2() || sendSmsText.equalsIgnoreCase(selfSmsText)) {
            try {
                SmsManager smsManager = SmsManager.getDefault();
                Context context = NgnAppInfo.getContext();
                // With request code 0 and flags 0, PendingIntent.getBroadcast hands back the
                // existing PendingIntent for an equal intent (same action, data and component), so
                // every direct send shares one sent callback. The receiver cannot tell the sends
                // apart from this intent.
                PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0,
                        new Intent("com.selnevan.ello.RO_SMS_SENT", null, context, MessageStatusReceiver.class), 0);
                // sendTextMessage sends a single part only. A body longer than one SMS is not
                // split on this path. Any exception, including a missing permission, is caught
                // below and only logged.
                smsManager.sendTextMessage(selfSMSAddr, null, sendSmsText, sentIntent, null);
                DebugLog.logDebug("SmartChat:SendSMSMessage", "Message sent succesfully");
            } catch (Exception e) {
                DebugLog.logWarn("SmartChat:SendSMSMessage", "Failed to send SMS");
                e.printStackTrace();
            }
        } else {

            DebugLog.logInfo("SmartChat:SendSMSMessage", "Enter sendSMSViaOtherDefaultApp");
            Context context = NgnAppInfo.getContext();
            // The smsto scheme carries the recipient. The body goes in the "sms_body" extra.
            String uriString = "smsto:" + selfSMSAddr;

            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);

            // open the default sms app with the number and body filled in
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriString));
            sendIntent.putExtra("sms_body", sendSmsText);
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // When no default package is reported, the intent stays open to any app that handles
            // smsto, and the system may show a chooser.
            if (defaultSmsPackageName != null) {
                sendIntent.setPackage(defaultSmsPackageName);
            }
            context.startActivity(sendIntent);

            DebugLog.logInfo("SmartChat:SendSMSMessage", "Exit sendMsgAsIntent");
        }
    }



    /**
     * Splits the text into chunks of at most getChunkSize characters, measured in UTF-16 chars.
     * The budget is computed once from the full length. For example, 200 plain ASCII characters
     * with the default setting of 90 give a budget of 95 when an app host is registered, so the
     * chunks are 95, 95 and 10. Without an app host the budget is 102, giving 102 and 98. An empty
     * message skips the loop and returns an empty list.
     */
    public static ArrayList<String> divideMessageInChunks(String message)
    {
        /* Divide the message in sms chunks */
        ArrayList<String> tempDivided = new ArrayList<String>();

        String tempMsg;

        int segSize, chunkLength, i;

        int length = message.length();

        // The emoji positions are indexes into the current remainder of the text, so they are
        // fetched again after every cut.
        ArrayList<Integer> emojiWithLocation = AppLibRegistry.appLib.getEmojiLocations (message);
        DebugLog.logDebug("SmartChat:SendSMSMessage","divideMessageInChunks: emojiWithLocation " + emojiWithLocation);

        boolean isEmoji;
        // Any code point above 127 also counts, so accented Latin text takes the same path as
        // emoji text, with the smaller budget and the binary flag.
        if (emojiWithLocation.size() == 0 && !containsExtendedAscii(message))
            isEmoji = false;
        else
            isEmoji = true;

        DebugLog.logInfo("SmartChat:SendSMSMessage","divideMessageInChunks: isEmoji: " + isEmoji );

        // This must happen before getChunkSize is called below, because getChunkSize reads the
        // static flag and not a parameter.
        if(isEmoji == true)
            hasEmoji = true;
        else
            hasEmoji = false;

        if (true == hasEmoji)
        {
            segSize = getChunkSize ( message.length() );
        }
        else
        {
            segSize = getChunkSize ( message.length() );
        }

        DebugLog.logInfo("SmartChat:SendSMSMessage","divideMessageInChunks: SegmentSize: " + segSize );


        DebugLog.logInfo("SmartChat:SendSMSMessage","length"+length);
        i = 0;
        // Each pass cuts one chunk off the front of the message and ends when nothing is left, so
        // the chunks joined in list order give back the input.
        while (length > 0)
        {
            if ( true == hasEmoji )
            {
                // By default the whole remainder is the chunk, which covers the last chunk and any
                // message that already fits.
                chunkLength = length;
                if (segSize < length)
                {
                    chunkLength = segSize;
                    // do not split a chunk right after an emoji position
                    for (int loc : emojiWithLocation)
                    {
                        // If the position list holds segSize - 1, the last index of a full chunk,
                        // the chunk is cut one char shorter so that position starts the next
                        // chunk. With a budget of 42 and an entry at 41, the chunk is 41 long.
                        if (loc == (segSize - 1))
                        {
                            DebugLog.logDebug("SmartChat:SendSMSMessage","divideMessageInChunks: segSizeReduced by 1");
                            chunkLength = segSize - 1;
                            break;
                        }
                    }
                }

                tempMsg = message.substring (0, chunkLength);
            }
            else
            {
                // Plain text is cut strictly at the budget, with no look at character boundaries.
                chunkLength = Math.min ( segSize, length );
                tempMsg = message.substring (0, chunkLength);
            }

            i++;
            DebugLog.logDebug("SmartChat:SendSMSMessage","divideMessageInChunks: INDEX "+ (i - 1));
            DebugLog.logDebug("SmartChat:SendSMSMessage","divideMessageInChunks: segSize "+ chunkLength);
            DebugLog.logDebug("SmartChat:SendSMSMessage","divideMessageInChunks: tempMsg "+ tempMsg);
            tempDivided.add (tempMsg);
            // message now holds only the uncut remainder, so the substring on the next pass starts
            // at 0 again.
            message = message.substring (chunkLength);
            length = message.length();
            DebugLog.logDebug("SmartChat:SendSMSMessage","divideMessageInChunks: message "+ message);
            DebugLog.logInfo("SmartChat:SendSMSMessage","length"+length);

            emojiWithLocation = AppLibRegistry.appLib.getEmojiLocations (message);
            DebugLog.logDebug("SmartChat:SendSMSMessage","divideMessageInChunks: emojiWithLocation " + emojiWithLocation);

        }
        return tempDivided;
    }

    // SendSMS Messages
    public static void sendWiFiSms (
        Context context,
        String to,
        String msg,
        boolean isWifiAvailable,
        int simslot
    )
    {
        // Falls back to the cellular sendSms when Wi-Fi is unavailable, when the registration
        // feature tag or the Wi-Fi SMS feature is off, or when any slot other than 0 is requested.
        // Wi-Fi sending is used only for slot 0.
        if (isWifiAvailable == false || RegistrationRulesUtil.RegFeatureTags.wifiSms == false || !FeaturesUtil.isWiFiSMSEnabled() || simslot != 0)
        {
            sendSms (context, to, msg, simslot);
            return;
        }

        DebugLog.logInfo("SmartChat:SendSMSMessage","Sending Segment");

        DebugLog.logDebug ( "SmartChat:SendSMSMessage", " Enter sendWiFiSms number : " + to + " message : " + msg );


        // Spaces and hyphens are removed so that the stored address, the status update and the SIP
        // URI all use the same digits. Other characters, such as parentheses, are kept.
        to = to.replace ( " ", "" ).trim();

        to = to.replace ( "-", "" ).trim();

        // A message that is empty or only whitespace is dropped with no provider row and no status
        // change.
        msg = msg.trim();
        if ( 0 >= msg.length() )
        {
            DebugLog.logDebug ( "SmartChat:SendSMSMessage", "SendWifiSMS msg is empty" );
            return;
        }
        // A fresh message is stored as Telephony's outbox type 4 with status 32. If another Wi-Fi
        // SMS is sending or pending, the row is stored as queued type 6 with status 64, and the
        // network step at the end is skipped. resendAllPendingWiFiSms later finds such an entry
        // and moves it back to type 4.
        int messageStatus = 32;
        int msgType = 4;
        boolean isMsgPending = SmsMessagingService.isMessageSendingOrPending();
        if (isMsgPending) {
            msgType = 6;
            messageStatus = 64;
        }

        long d = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        cv.put ( "address", to );
        cv.put ( "date", d + "" );
        // The user's own outgoing message is marked read so it does not count as unread.
        cv.put ( "read", "1" );
        cv.put ( "status", messageStatus );
        cv.put ( "body", msg );

        // On dual-SIM devices, DeviceManager.getMeid returns the name of the provider column that
        // ties a row to a SIM. Nothing is written when the subscription id is -1 or the name is
        // empty.
        if (AppUtils.hasDualSim()) {
            int subscriptionId = DeviceManager.getInstance(context).getSubIdForSlot(0);
            String smsSubscriptionColumn = DeviceManager.getInstance(context).getMeid();
            DebugLog.logDebug("SmartChat:SendSMSMessage","subscriptionId : " + subscriptionId
                    + " smsSubscriptionColumn : " + smsSubscriptionColumn);
            if ((-1 != subscriptionId) && (!smsSubscriptionColumn.equals("")))
            {
                // For these four slot-style column names the value written is the slot index,
                // which is 0 on this path. For any other name, the subscription id of slot 0 is
                // written.
                if (smsSubscriptionColumn.equals ("sim_slot")
                        || smsSubscriptionColumn.equals ("phone_id")
                        || smsSubscriptionColumn.equals ("sim_id")
                        || smsSubscriptionColumn.equals ("sub_id"))
                {
                    cv.put (smsSubscriptionColumn, 0 );
                }
                else
                {
                    cv.put (smsSubscriptionColumn, subscriptionId);
                }
                DeviceManager.getInstance(context);
                // Some providers have a phone_id column next to a differently named subscription
                // column. Both are then filled so either one identifies slot 0.
                if (DeviceManager.hasPhoneIdInMessages()
                        && !smsSubscriptionColumn.equalsIgnoreCase("phone_id")){
                    DebugLog.logDebug("SmartChat:SendSMSMessage","Phone ID and Subscription columns are "
                            + "different so insert phone_id");
                    cv.put ("phone_id", 0 );
                }
            }
        }

        Uri uri = Uri.parse ( "content://sms/" );

        cv.put ( "type", msgType );
        int msgId = 0;

        // The URI returned by insert ends with the new row's _id. That int is the key for the
        // Wi-Fi event, the chunk cache, the app store entry and every later status update.
        Uri myMessage = NgnAppInfo.getContext().getContentResolver().insert( uri, cv );
        msgId = Integer.parseInt( myMessage.getLastPathSegment() );

        // The Wi-Fi event starts with the same status value that was written to the row.
        Engine.initMediaStack().getMessagingService().insertWifiEvent ( msgId, messageStatus );

        // A groupId of 0 files the message in the one-to-one chat.
        addWiFiSmsToStore ( msgId, 0 );

        ThreadResolver.updateMessageStatus ( to, "sending", "SMS" );

        // A null session makes sendSmsRequestToNetwork open one to the recipient itself.
        if (!isMsgPending) {
            sendSmsRequestToNetwork ( null, msg, msgId, false, to );
        }
    }

    /**
     * The SMS load keeps a message sent over Wi-Fi (path 2) out of the app's store, so it is
     * handed to the store and the conversation list here, as the load hands a cellular one. A
     * positive groupId puts it in that group's chat.
     */
    private static void addWiFiSmsToStore ( int msgId, int groupId )
    {
        // Reads back the row just inserted, by _id, so the app's event is parsed from the
        // provider's own values.
        Cursor sent = NgnAppInfo.getContext().getContentResolver().query ( Uri.parse ( "content://sms/" ), null,
            "_id = ? ", new String[] {String.valueOf ( msgId ) }, null );
        // moveToFirst returns false for an empty cursor, so a missing row adds nothing to the
        // store.
        if ( sent != null && sent.moveToFirst() )
        {
            NgnEventSMS sms = ThreadResolver.parseSms ( sent, AppUtils.isMultiSim() );
            sms.path = 2;
            sms.groupId = groupId;
            sms.isGroup = groupId > 0 ? 1 : 0;
            // addSmsEvents takes a map keyed by provider row id, here with a single entry.
            HashMap<Integer, NgnEventSMS> added = new HashMap<Integer, NgnEventSMS>();
            added.put ( msgId, sms );
            Engine.initMediaStack().getCallLogService().addSmsEvents ( added );
        }
        // The cursor is closed whether or not a row was found.
        if ( sent != null )
        {
            sent.close();
        }
    }

    public static void sendBroadcastSms ( Context context, LinkedHashSet<NgnPhoneNumber> phoneNumberList, String message,
        boolean isWifiAvailable, int simSlot )
    {

        DebugLog.logInfo ( "SmartChat:SendSMSMessage", " SendBroadcastSMS called" );

        // From KitKat on, only the default SMS app can write to the SMS provider. So this shows a
        // toast, whose text comes from the integer resource id, and returns before any row is
        // made.
        if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2())
        {
            DebugLog.logInfo("SmartChat:SendSMSMessage", "not default app");
            Toast t = Toast.makeText(context, 126, Toast.LENGTH_SHORT);
            t.show();
            return;
        }

        // Unlike sendWiFiSms, this branch does not check the Wi-Fi SMS feature flags. Only Wi-Fi
        // availability and the slot decide the path.
        if (isWifiAvailable == false || simSlot != 0)
        {
            sendBroadcastSmsOverCellular ( context, phoneNumberList, message, simSlot);
            return;
        }

        DebugLog.logInfo("SmartChat:SendSMSMessage"," Sending broadcast Segment :" );
        DebugLog.logDebug ( "SmartChat:SendSMSMessage", " Enter SendBroadcastSMSOverWifi");

        int msgType = 4;
        int messageStatus = 32;

        ArrayList<MessageIdEntry> smsInfoList = new ArrayList<MessageIdEntry>();
        HashMap<Integer, ArrayList<MessageIdEntry>> msgIdMapList = new HashMap<Integer, ArrayList<MessageIdEntry>>();

        // The first member's number, with spaces and hyphens stripped, becomes the group's initial
        // sentNumber and the number used for the status update. iterator().next() throws
        // NoSuchElementException on an empty set, so the caller must pass at least one member.
        String number = phoneNumberList.iterator().next().getNumber();
        number = number.replace ( " ", "" ).trim();

        number = number.replace ( "-", "" ).trim();
        DebugLog.logDebug ( "SmartChat:SendSMSMessage", "SendBroadcastSMSOverWifi number: " + number );
        int firstMsgId = 0;
        int count = 0;
        int groupId = 0;
        // The set is copied in its own order before the thread lookup, so the caller's set is not
        // the one ThreadResolver receives.
        ArrayList<NgnPhoneNumber> arrayListMembers = new ArrayList<NgnPhoneNumber>(phoneNumberList);
        LinkedHashSet<NgnPhoneNumber> members = new LinkedHashSet<NgnPhoneNumber>(arrayListMembers);
        groupId = ThreadResolver.getOrCreateThreadId (
            NgnAppInfo.getContext(), members);
        // The group's chat is made before the rows are, so the SMS load they start finds it.
        int chatId = ProviderUtil.getGroupIdByThreadId ( NgnAppInfo.getContext(), groupId );
        // A chat id of 0 or less means the thread has no group chat yet, so one is made from the
        // thread's participants.
        if ( chatId <= 0 )
        {
            chatId = ProviderUtil.createGroupForThread ( groupId,
                ThreadResolver.getThreadParticipants ( groupId, NgnAppInfo.getContext() ) );
        }

        long d = System.currentTimeMillis();

        // The same type and status choice as in sendWiFiSms: 4 and 32 when idle, or 6 and 64 when
        // another message is in flight.
        messageStatus = 32;
        msgType = 4;
        boolean isMsgPending = SmsMessagingService.isMessageSendingOrPending();
        if (isMsgPending) {
            msgType = 6;
            messageStatus = 64;
        }

        // A single ContentValues is reused for every member. Only "address" changes inside the
        // loop, so all rows share date, body, type, status, thread_id and SIM columns.
        ContentValues cv = new ContentValues();
        cv.put( "date", d + "" );
        cv.put( "read", "1" );
        cv.put( "type", msgType );
        cv.put( "status", messageStatus );

        cv.put( "body", message );
        cv.put( "thread_id", groupId );

        Uri uri = Uri.parse( "content://sms/" );

        // Same SIM-column logic as sendWiFiSms, with one difference: here the phone_id check sits
        // outside the subscription-id test, so phone_id 0 is written even when the subscription id
        // is -1.
        if (AppUtils.hasDualSim()) {
            int subscriptionId = DeviceManager.getInstance(context).getSubIdForSlot(0);
            String smsSubscriptionColumn = DeviceManager.getInstance(context).getMeid();
            DebugLog.logDebug("SmartChat:SendSMSMessage","subscriptionId : " + subscriptionId
                    + " smsSubscriptionColumn : " + smsSubscriptionColumn);
            if ((-1 != subscriptionId) && (!smsSubscriptionColumn.equals("")))
            {
                if (smsSubscriptionColumn.equals ("sim_slot")
                    || smsSubscriptionColumn.equals ("phone_id")
                    || smsSubscriptionColumn.equals ("sim_id")
                    || smsSubscriptionColumn.equals ("sub_id"))
                {
                    cv.put (smsSubscriptionColumn, 0);
                }
                else
                {
                    cv.put (smsSubscriptionColumn, subscriptionId);
                }
            }
            DeviceManager.getInstance(context);
            if (DeviceManager.hasPhoneIdInMessages()
                    && !smsSubscriptionColumn.equalsIgnoreCase("phone_id")){
                DebugLog.logDebug("SmartChat:SendSMSMessage","Phone ID and Subscription columns are "
                        + "different so insert phone_id");
                cv.put ("phone_id", 0);
            }
        }

        // One provider row is inserted per member, in set order. The first row's id becomes the
        // key for the whole group and the id of the first message sent.
        for ( NgnPhoneNumber np : phoneNumberList )
        {
            count ++;
            cv.put ( "address", np.getNumber() );
            Uri myMessage = NgnAppInfo.getContext().getContentResolver().insert( uri, cv );
            int msgId = Integer.parseInt( myMessage.getLastPathSegment() );
            if(count == 1)
            {
                firstMsgId = msgId;
            }
            // Each member's Wi-Fi event gets status 32 when idle or 64 when another message is in
            // flight, which matches the value written to the rows.
            if (!isMsgPending) {
                DebugLog.logDebug("SmartChat:SendSMSMessage","Alex - Event not in SENDING state, " +
                    "setting SMS_MESSAGE_STATUS_SENDING, 32");
                Engine.initMediaStack().getMessagingService().insertWifiEvent ( msgId, 32 );
            } else {
                DebugLog.logDebug("SmartChat:SendSMSMessage","Alex - Event in SENDING state, " +
                        "setting SMS_MESSAGE_STATUS_PENDING, 64");
                Engine.initMediaStack().getMessagingService().insertWifiEvent(msgId, 64);
            }
            MessageIdEntry smsInfoObj1 = new MessageIdEntry();
            smsInfoObj1.msgId = msgId;
            smsInfoObj1.number = np.getNumber();
            smsInfoObj1.status = 2;
            smsInfoObj1.groupId = groupId;
            smsInfoList.add(smsInfoObj1);
        }
        DebugLog.logDebug ( "SmartChat:SendSMSMessage", "Adding into messageIdMapList");
        // The messaging service gets every member's entry under the first row id, along with the
        // member count.
        msgIdMapList.put(firstMsgId, smsInfoList);
        Engine.initMediaStack().getMessagingService().insertSmsMessageIdMappings ( msgIdMapList, phoneNumberList.size() );
        // The first row stands for the group text in the group's chat, as the SMS load lists a group.
        addWiFiSmsToStore ( firstMsgId, chatId );
        ThreadResolver.updateMessageStatus ( number, "sending", "SMS" );

        // Only the first member is sent to now. groupCache keeps the rest, and later members are
        // reached through sendSmstoNextGroupMember, which moves msgId to the next row. That relies
        // on the rows inserted above having consecutive _id values in member order.
        if (!isMsgPending) {
            boolean needHeader = false;
            groupCache = new GroupSendState();
            groupCache.members = phoneNumberList;
            groupCache.message = message;
            groupCache.msgType = 4;
            groupCache.retryCount = 1;
            groupCache.msgId = firstMsgId;
            groupCache.groupId = groupId;
            groupCache.sentNumber = number;
            sendSmsRequestToNetwork(null, message, firstMsgId, needHeader, number);
        }
        else
        {
            DebugLog.logDebug("SmartChat:SendSMSMessage","Already message is in sending state");
        }
    }

    public static void updateWiFiSmsAsFailedForGroup ( int msgId, int groupId, String number )
    {
        //Update the msg status to failed
        DebugLog.logInfo("SmartChat:SendSMSMessage", " Enter updateWiFiSmsAsFailed: msgId : "
                + msgId + " groupId: " + groupId);

        // The message state goes to 3 through the messaging service first, whatever the thread
        // check below decides.
        Engine.initMediaStack().getMessagingService().updateMsgState ( msgId, 3 );

        // ThreadResolver.isGroupThread is called with the row id, and only a true result records
        // the broadcast failure for this number and sends the update broadcast.
        if ( true == ThreadResolver.isGroupThread(msgId))
        {
            Engine.initMediaStack().getMessagingService().
                insertBroadcastFailedMessage(number, msgId);

            NgnSettings settings = Engine.initMediaStack().getSettings();
            // Numbers for which isNumberFromVisibleCdv is true get the failure recorded but no
            // update broadcast.
            if(!AppUtils.isNumberFromVisibleCdv ( number ))
            {
                // The first flag follows GROUP_NOTIFICATION_ENABLED, which defaults to true. The
                // other two flags are always true.
                if(settings.getBoolean(ConfigKeys.GROUP_NOTIFICATION_ENABLED, true) == true)
                {
                    ThreadResolver.sendUpdateBroadcast ( true, true, true );
                }
                else
                {
                    ThreadResolver.sendUpdateBroadcast ( false, true, true );
                }
            }
        }
        // A null number is passed, so the error status is not tied to one recipient.
        ThreadResolver.updateMessageStatus(null , "error", "SMS");
    }

    /**********************************************************************************************
    * Functions to make sure all the segments / chunks of an sms are correctly transmited
    **********************************************************************************************/
    public static int getChunkSize (int msgLength)
    {

        int smsSize;

        NgnSettings settings = Engine.initMediaStack().getSettings();
        int chunkSize = settings.getInt ( ConfigKeys.SMS_CHUNK_SIZE, 90);
        // A configured value of -1 is treated as unset and replaced by 90.
        smsSize = (chunkSize == -1) ? 90 : chunkSize;

        if (false == hasEmoji)
        {
            smsSize = (smsSize * 8) / 7;
        }

        DebugLog.logDebug("SmartChat:SendSMSMessage","getChunkSize :hasEmoji" + hasEmoji);

        // The plain-text reduction needs both an app host and a message longer than the scaled
        // budget. The emoji reduction only needs the message to be longer than half the unscaled
        // budget.
        if ((null != AppLibRegistry.getAppHost() && msgLength > smsSize && false == hasEmoji)
            || (true == hasEmoji && msgLength > smsSize / 2))
        {
            if (false == hasEmoji)
            {
                smsSize -=7;
            }
            else
            {
                smsSize -=6;
            }
        }

        if (true == hasEmoji)
        {
           // The halving comes last, so a reduction of 6 costs 3 characters in the final emoji
           // budget.
           smsSize = smsSize / 2;
        }
        return smsSize;
    }

    /**
     * Returns false only when markSendingSMSAsFailed left no group and the pending queue is empty.
     * Every path that finds a pending entry returns true, including the null-content and
     * failed-session exits, and the case where the stack is not started and nothing is sent.
     */
    public static boolean resendAllPendingWiFiSms()
    {
        DebugLog.logInfo ( "SmartChat:SendSMSMessage", " Enter resendAllPendingWiFiSms:" );
        boolean retry = false;
        markSendingSMSAsFailed();
        boolean failureFlag = false;
        // Mark the  Sending message as failed first and then process the remaining.
        if (null != groupCache) 
        {
            // groupCache is still set here only when members remain after the failure was
            // recorded, and those members are served before any other queued message.
            DebugLog.logDebug("SmartChat:SendSMSMessage","Need to resend Broadcast message");
            sendSmstoNextGroupMember();
            return true;
        }

        NgnEventSMS sms = SmsMessagingService.getNextPendingSms();

        //take out the next pending event
        if(sms != null)
        {
            NgnAppInfo.getContext();
            // The group choice is made from the entry's thread id, not from the entry's groupId
            // field.
            boolean isGroupMsg = ThreadResolver.isGroupConversation(sms.threadId);
            DebugLog.logInfo("SmartChat:SendSMSMessage"," Enter resendAllPendingWiFiSms, isGroup: " + isGroupMsg);
            DebugLog.logInfo("SmartChat:SendSMSMessage"," Enter resendAllPendingWiFiSms:" +  sms.content
                    + "retryCnt =" + sms.retryCount + " groupId: " +sms.groupId);
            if (isGroupMsg)
            {
                DebugLog.logDebug("SmartChat:SendSMSMessage"," Enter retryBroadcastSMSOverWifi: msgId : " + sms.msgId
                        + " groupId: " + sms.groupId);
                // ensureStarted is called before isStackStarted is checked. If the stack is still
                // down, the session stays null and the entry is left unsent.
                Engine.initMediaStack().ensureStarted();

                String sipuri = null;
                NgnMessagingSession session = null;

                ArrayList<NgnPhoneNumber> arrayListMembers = (ArrayList<NgnPhoneNumber>)ThreadResolver.getGroupMembers(sms.threadId);
                LinkedHashSet<NgnPhoneNumber> members = new LinkedHashSet<NgnPhoneNumber>(arrayListMembers);
                DebugLog.logDebug ( "SmartChat:SendSMSMessage", " group member list: "+ members);
                // Only the first member's number is turned into the session's SIP URI. The other
                // members are reached later through groupCache.
                String number = members.iterator().next().getNumber().replace (" ", "").trim();
                number = number.replace ("-", "").trim();
                sipuri = UriUtils.toSipUri(number);
                DebugLog.logDebug("SmartChat:SendSMSMessage"," Sip URI for first member: " + sipuri);
                if (NgnShimLayerService.isStackStarted())
                {
                    session = NgnMessagingSession.createOutgoing (
                        NgnShimLayerService.sipStack, sipuri);
                    if (session == null)
                    {
                        DebugLog.logWarn("SmartChat:SendSMSMessage", "Failed to create outgoing session");
                        failureFlag = true;
                        return failureFlag;
                    }
                }
                if (sms.content == null)
                {
                    DebugLog.logWarn ( "SmartChat:SendSMSMessage", "empty message" );
                    failureFlag = true;
                    return failureFlag;
                }
                if (session != null)
                {
                    // An entry with status 6 was queued and never tried, so its row goes back to
                    // outbox type 4 and its app event is reset with status 2 and retry count 1.
                    // Any other entry is a resend: its stored retry count goes up by one, and it
                    // is flagged as a retry if it had been tried before.
                    if (sms.status == 6)
                    {
                         Uri uri = Uri.parse ( "content://sms/" );
                         ContentValues values = new ContentValues();
                         values.put ("type", 4);
                         NgnAppInfo.getContext().getContentResolver().update (
                             uri, values, "_id = ? ", new String[] {sms.msgId + ""});
                         NgnEventSMS wifiSMSMessage = new NgnEventSMS();
                         wifiSMSMessage.msgId = sms.msgId;
                         wifiSMSMessage.status = 2;
                         wifiSMSMessage.groupId = sms.groupId;
                         DebugLog.logInfo("SmartChat:SendSMSMessage",
                                 "queued to sending");
                         wifiSMSMessage.retryCount = 1;
                         ProviderUtil.updateSmsEvent (
                              NgnAppInfo.getContext(),
                              wifiSMSMessage, true);
                    }
                    else
                    {
                         ProviderUtil.updateWiFiSmsRetryCount ( sms.msgId, sms.retryCount + 1 );
                         retry = sms.retryCount != 0;
                    }
                    // The Wi-Fi event is set back to 32 before sending, as a fresh send does.
                    Engine.initMediaStack().getMessagingService().updateWifiEvent ( sms.msgId, 32 );
                    // groupCache is rebuilt from the thread's current members, with a retry count
                    // one above the entry's, so failures and next-member sends for this message
                    // work as they do after sendBroadcastSms.
                    groupCache = new GroupSendState();
                    groupCache.members = members;
                    groupCache.message = sms.content;
                    groupCache.msgType = 4;
                    groupCache.sentNumber = members.iterator().next().getNumber();
                    groupCache.groupId = sms.groupId;
                    groupCache.retryCount = sms.retryCount + 1;
                    groupCache.msgId = sms.msgId;
                    // The SIP URI is passed as the number argument. With a session already given,
                    // that value is used only for logging and as the chunk cache label.
                    sendSmsRequestToNetwork(session, sms.content, sms.msgId, retry, sipuri);
                }
            }
            else
            {
                // Unlike the group branch, this branch does not write a new retry count back to
                // the provider.
                DebugLog.logDebug("SmartChat:SendSMSMessage", " Enter retryWiFiSms: msgId : " + sms.msgId);
                Engine.initMediaStack().ensureStarted(); // Make sure stack is alive
                NgnMessagingSession session = null;
                String sipUri = null;
                sipUri = UriUtils.toSipUri (sms.remoteParty);

                if (NgnShimLayerService.isStackStarted())
                {
                    session = NgnMessagingSession.createOutgoing (
                        NgnShimLayerService.sipStack, sipUri);
                    if (session == null)
                    {
                        DebugLog.logWarn("SmartChat:SendSMSMessage", "Failed to create outgoing session");
                        failureFlag = true;
                        return failureFlag;
                    }
                }
                if (sms.content == null)
                {
                    DebugLog.logWarn ( "SmartChat:SendSMSMessage", "empty message" );
                    failureFlag = true;
                    return failureFlag;
                }
                if (session != null)
                {
                    // A queued entry only needs its row moved back to outbox type 4. No app event
                    // is rewritten on this path.
                    if (sms.status == 6)
                    {
                         Uri uri = Uri.parse ( "content://sms/" );
                         ContentValues values = new ContentValues();
                         values.put ("type", 4);
                         NgnAppInfo.getContext().getContentResolver().update (
                             uri, values, "_id = ? ", new String[] {sms.msgId + ""});
                    }
                    else
                    {
                         retry = sms.retryCount != 0;
                    }
                    Engine.initMediaStack().getMessagingService().updateWifiEvent ( sms.msgId, 32 );
                    sendSmsRequestToNetwork(session, sms.content, sms.msgId, retry, sms.remoteParty);
                }
            }
            // Any entry that reached this point counts as handled, whether or not a session
            // existed.
            failureFlag = true;
         }
        else
        {
            DebugLog.logInfo("SmartChat:SendSMSMessage", " No more messages to resend");
        }

        return failureFlag;
    }


    public static void markSendingSMSAsFailed()
    {
        DebugLog.logInfo("SmartChat:SendSMSMessage", " Enter markSendingSMSAsFailed:");
        NgnAppInfo.getContext();
        // A value of -1 means no Wi-Fi SMS is in flight, and then the method changes nothing.
        int msgId = SmsMessagingService.getSendingMsgId();
        if (-1 !=  msgId)
        {
            // Any chunks of the failed message that are still waiting are dropped, so
            // sendNextChunkSms will not continue it.
            if (chunkCache != null)
            {
                DebugLog.logInfo("SmartChat:SendSMSMessage", "Resetting mChunkmessages if it is not null ,since failed");
                chunkCache = null;
            }
            // The Wi-Fi event of the in-flight message is set to 128.
            Engine.initMediaStack().getMessagingService().updateWifiEvent ( msgId, 128 );

                if (null != groupCache)
                {
                    int groupId = groupCache.groupId;
                    String sentNumber = groupCache.sentNumber;
                    String message = groupCache.message;
                    // The last member closes the group before its failure is recorded, so the
                    // failed state is the one that stays.
                    if (groupCache.members.size() <= 1)
                    {
                        updateBroadcastWiFiSmsStateSent(groupCache.groupId,msgId);
                    }
                    updateWiFiSmsAsFailedForGroup(msgId, groupId, sentNumber);
                    // Sets the row to Telephony's failed type 5 with status 128, unless the row's
                    // body starts with the error prefix checked in
                    // updateBroadcastWifiSmsStateSentInNative.
                    updateBroadcastWifiSmsStateSentInNative(msgId, 5, 128);
                    // LinkedHashSet keeps insertion order, so removing the first element drops the
                    // member that just failed, and the next member in the original order becomes
                    // first.
                    if (groupCache.members.size() > 1)
                    {
                        groupCache.members.remove(groupCache.members.iterator().next());
                    }
                    else
                    {
                        groupCache = null;
                        DebugLog.logDebug ( "SmartChat:SendSMSMessage","Clear the Wifi group cache");
                    }
                    DebugLog.logDebug ( "SmartChat:SendSMSMessage", "RP ACK Timeout for Broadcast message");
                }
                else if (null != groupCache)
                {
                   msgId = groupCache.msgId;
                   int groupId = groupCache.groupId;
                   String sentNumber = groupCache.sentNumber;
                   String message = groupCache.message;
                   updateWiFiSmsAsFailedForGroup(msgId, groupId, sentNumber);

                    if (groupCache.members.size() > 1)
                    {
                      groupCache.members.remove(groupCache.members.iterator().next());
                    }
                    else
                    {
                      groupCache = null;
                      DebugLog.logDebug ( "SmartChat:SendSMSMessage","Clear the Wifi group cache");
                    }
                    DebugLog.logDebug ( "SmartChat:SendSMSMessage", "RP ACK Timeout or other errors for Broadcast message");
                }
                else
                {
                    // A one-to-one message is marked failed in the provider and in its thread
                    // status.
                    markWiFiSmsAsFailed ( msgId );
                    // Report the failure to the remote test framework
                    if (RemoteTestUtil.isRemoteTestInProgress())
                    {
                        TestResponseSender.notifySmsStatus("non-2xx");
                    }
                }
        }
    }

    /**
     * Splits the text, opens a session if none was given, and sends only the first chunk. For
     * multi-part messages it fills chunkCache with the chunks still to send and the shared segment
     * data. A single-chunk message is sent with -1 for the status flag, segment number and total.
     */
    private static void sendSmsRequestToNetwork (
        NgnMessagingSession session, String chunk, int msgId, boolean isRetry, String number )
    {
        byte statusFlag = -1;
        number = number.trim();
        DebugLog.logInfo("SmartChat:SendSMSMessage", "sendSmsRequestToNetwork number : " + number );
        DebugLog.logInfo("SmartChat:SendSMSMessage", "sendSmsRequestToNetwork number : hasEmoticons " + hasEmoji );
        DebugLog.logDebug("SmartChat:SendSMSMessage", "sendSmsRequestToNetwork message Value :  "+ chunk);
        byte segScrId = -1;
        byte curSeg = -1;
        ArrayList<String> tempDivided = divideMessageInChunks(chunk);

        if (tempDivided.size() > 0)
        {
            String destPhNum = null;

            NgnSettings settings = Engine.initMediaStack().getSettings();
            // The binary message is addressed to the SMSC_URI setting, or to the fixed default
            // when that is unset. The recipient appears only in the SIP URI the session was
            // created with.
            destPhNum = settings.getString(ConfigKeys.SMSC_URI, "sip:+15550100123@172.18.50.46");
            // A new session is opened only when the caller gave none. If the stack is not running
            // or the session cannot be made, the method returns before sending anything and before
            // touching chunkCache.
            if (session == null)
            {
                String sipuri = null;
                sipuri = UriUtils.toSipUri (number);
                Engine.initMediaStack().ensureStarted();
                if (NgnShimLayerService.isStackStarted())
                {
                    session = NgnMessagingSession.createOutgoing (
                        NgnShimLayerService.sipStack, sipuri);
                    if (session == null)
                    {
                        DebugLog.logWarn("SmartChat:SendSMSMessage", "Failed to create messaging session");
                        return;
                    }
                }
                else
                {
                    DebugLog.logWarn("SmartChat:SendSMSMessage", "Stack is not started");
                    return;
                }
                DebugLog.logDebug ( "SmartChat:SendSMSMessage", "Messaging session is created for URI: " +
                    sipuri );
            }
            // For multi-part messages, the first chunk is sent as segment 1 of the total count,
            // and the total is stored as a byte in chunkCache.flags.
            if (tempDivided.size() > 1)
            {
                // cache the remaining chunks so they can be sent one after another
                chunkCache = new  AttachmentState();
                chunkCache.count = msgId;
                chunkCache.label = number;
                chunkCache.flags = (byte)tempDivided.size();
                chunkCache.kind = 1;
                chunkCache.mode = (byte) NgnMessagingSession.smsStatusFlag;
                chunkCache.enabled = hasEmoji;
                DebugLog.logDebug("SmartChat:SendSMSMessage", "Add number in chunk cache: " + number);
                segScrId = (byte) (chunkCache.kind);
                curSeg = (byte) chunkCache.flags;
                statusFlag = chunkCache.mode;
                // Each multi-part message takes the current shared smsStatusFlag value, then moves
                // the counter on: it goes from 0x0ff back to 1, otherwise up by one. For example,
                // 254 is used and the counter becomes 255; the next message uses 255 and the
                // counter becomes 1.
                if (NgnMessagingSession.smsStatusFlag == 0x0ff)
                {
                    NgnMessagingSession.smsStatusFlag = 0x01;
                }
                else
                {
                    NgnMessagingSession.smsStatusFlag++;
                }
            }

             // The binary flag is false only when the message had no emoji or non-ASCII characters
             // and the first chunk is pure ASCII. sendNextChunkSms makes the same test again for
             // each later chunk.
             if ((false == hasEmoji) &&
                 (false == containsExtendedAscii(tempDivided.get(0))))
            {
               session.sendBinaryMessage(tempDivided.get(0), destPhNum, msgId,
                        false, isRetry, statusFlag,
                        segScrId, curSeg );
            }
            else
            {
                session.sendBinaryMessage(tempDivided.get(0), destPhNum, msgId,
                        true, isRetry, statusFlag,
                        segScrId, curSeg );
            }

            // After the first chunk is removed, the list holds only the chunks that
            // sendNextChunkSms still has to send.
            tempDivided.remove(0);
            if (chunkCache != null)
            {
                chunkCache.entries = tempDivided;
            }
            // Reset so that a later getChunkSize call made without divideMessageInChunks sees
            // plain text.
            hasEmoji = false;
        }
        else
        {
           DebugLog.logWarn("SmartChat:SendSMSMessage","Empty message ignoring crash");
        }
    }

    /**
     * Sets the row to failed type 5 and status 128, then reads back its address so the thread's
     * error status goes to the right number. If the row is gone, or the read fails and is logged,
     * a null number is passed on.
     */
    public static void markWiFiSmsAsFailed ( int msgId )
    {
        DebugLog.logInfo ( "SmartChat:SendSMSMessage", " Enter updateWiFiSmsAsFailed: msgId : " + msgId );
        String number = null;

        ContentValues values = new ContentValues();
        values.put ( "type", 5 );
        values.put ( "status", 128 );
        Uri uri = Uri.parse ( "content://sms/" );
        NgnAppInfo.getContext().getContentResolver().update (
            uri, values, "_id = ? ", new String[] {msgId + ""});

        Cursor cursor = null;

        try
        {
            // The update above is not checked. The query runs even when no row matched.
            cursor = NgnAppInfo.getContext().getContentResolver().query(uri, null, "_id = ? ",
                                new String[] {String.valueOf( msgId ) } , null);
            if ( cursor != null && cursor.getCount() > 0 )
            {
                cursor.moveToNext();
                number = cursor.getString ( cursor.getColumnIndex ( "address" ) );
            }
        }
        catch (Exception e)
        {
            DebugLog.logError ( "SmartChat:SendSMSMessage", e.toString() );
        }
        finally
        {
            if ( cursor != null )
            {
                cursor.close();
            }
        }
        DebugLog.logInfo ( "SmartChat:SendSMSMessage", " Exit updateWiFiSmsAsFailed: msgId : " + msgId );

        ThreadResolver.updateMessageStatus(number , "error", "SMS");
    }

    /**
     * Marks a Wi-Fi row as Telephony's sent type 2 with status -1, clears the Wi-Fi event to -1,
     * and reports "sent" for the row's address. The row update is skipped for error-notice rows,
     * but the event change and the status report still happen.
     */
    public static void updateWiFiSmsStateSent ( int msgId )
    {
        String number = null;
        DebugLog.logDebug ( "SmartChat:SendSMSMessage", " Enter updateWiFiSmsStateSent: " + msgId);
        updateBroadcastWifiSmsStateSentInNative(msgId , 2, -1);
        Engine.initMediaStack().getMessagingService().updateWifiEvent(msgId, -1);

        Uri uri = Uri.parse ( "content://sms/" );

        Cursor cursor = null;

        try
        {
            cursor = NgnAppInfo.getContext().getContentResolver().query(uri, null, "_id = ? ",
                                new String[] {String.valueOf( msgId ) } , null);
            if ( cursor != null && cursor.getCount() > 0 )
            {
                cursor.moveToNext();
                number = cursor.getString ( cursor.getColumnIndex ( "address" ) );
            }
        }
        catch (Exception e)
        {
            DebugLog.logError ( "SmartChat:SendSMSMessage", e.toString() );
        }
        finally
        {
            if ( cursor != null )
            {
                cursor.close();
            }
        }

        ThreadResolver.updateMessageStatus(number , "sent", "SMS");
    }

    /**
     * Sets the broadcast message's state to 1 through the messaging service, and reports "sent"
     * with a null number, so no single recipient is named.
     */
    public static void updateBroadcastWiFiSmsStateSent(int groupId, int msgId)
    {
        DebugLog.logDebug("SmartChat:SendSMSMessage", " Enter updateBroadcastWiFiSmsStateSent:");

        NgnEventSMS smsBroadcast = new NgnEventSMS();
        smsBroadcast.groupId = groupId;
        smsBroadcast.msgId = msgId;
        smsBroadcast.status = 1;
        Engine.initMediaStack().getMessagingService().updateMsgState (msgId,
            smsBroadcast.status);
        ThreadResolver.updateMessageStatus(null , "sent", "SMS");
    }

    /**
     * Writes the given type and status to one row, unless that row's body starts with "Error
     * sending SMS to", in which case the row is left unchanged. Callers pass (5, 128) for a
     * failure and (2, -1) for a success.
     */
    public static void updateBroadcastWifiSmsStateSentInNative(int msgId , int type, int status)
    {
        Cursor cursor = null;
    
        try
        {
            DebugLog.logDebug ( "SmartChat:SendSMSMessage", " Enter updateBroadcastWifiSmsStateSentInNative: " + msgId);
            String[] selectionArgs = new String[]{msgId+""};
            boolean iSErrorAck = false;

            Uri uri = Uri.parse ( "content://sms/" );
            cursor = NgnAppInfo .getContext ().getContentResolver ().query (uri,
                    null, "_id = ? ", selectionArgs, null);
            // When the row is missing, the error check stays false and the update runs but matches
            // zero rows, which shows only in the logged count.
            if (cursor != null && cursor.getCount() > 0) {
                     cursor.moveToFirst();
                     String body =  cursor.getString(cursor.getColumnIndex( "body" ));
                     DebugLog.logDebug("SmartChat:SendSMSMessage","Alex - body content : " + body);
                     iSErrorAck = body.startsWith("Error sending SMS to");
                     DebugLog.logDebug("SmartChat:SendSMSMessage","Alex - iSErrorAck  : " + iSErrorAck);

            }
            
            if (!iSErrorAck)
            {
                    ContentValues values = new ContentValues();
                    values.put ( "type", type);
                    values.put("status", status);

                    int count = NgnAppInfo.getContext().getContentResolver().update(uri, values, "_id = ? ",
                            selectionArgs);
                    DebugLog.logDebug("SmartChat:SendSMSMessage","Alex - updated " + count
                        + " rows, type " + type + " status " + status);
            }   
        }
        catch (Exception e)
        {
            DebugLog.logDebug("SmartChat:SendSMSMessage","Exception: " + e.getMessage());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        DebugLog.logDebug ( "SmartChat:SendSMSMessage", " Exit updateBroadcastWifiSmsStateSentInNative: ");
    }


/**********************************************************************************************
 * Fuctions to send sms using cellular network.
 *
**********************************************************************************************/
    public static void sendSms (
        Context context, String number, String message, int simSlot )
    {
        // Sends a message over the cellular radio for slot 0 or 1. For any other slot value the
        // text is split and nothing else happens: no row is inserted and nothing is sent.
        DebugLog.logDebug ( "SmartChat:SendSMSMessage",
            "Enter sendSms : number : " + number + " message : " + message + " simSlot : " + simSlot);
        SmsManager smsManager = SmsManager.getDefault();
        // divideMessage
        ArrayList<String> messageList = smsManager.divideMessage ( message );

        int messageCount = messageList.size();

        // SmsManager.divideMessage returns an empty list for an empty message. Then no row is made
        // and nothing is sent.
        if (0 == messageCount)
        {
            DebugLog.logInfo ( "SmartChat:SendSMSMessage",
                "SmsMessageSender.sendMessage: divideMessage returned empty messages. Original message is \"" +
                message + "\"");
            return;
        }

        long d = System.currentTimeMillis();

        DebugLog.logDebug ( "SmartChat:SendSMSMessage", "messageCount : " + messageCount );
        if (simSlot == 0) {
            ContentValues cv = new ContentValues();
            cv.put ( "address", number );
            cv.put ( "date", d + "" );
            cv.put ( "read", "1" );
            cv.put ( "type", 4 );
            cv.put ( "status", "64" );

            // Same SIM-column logic as the Wi-Fi path, with slot 0's subscription id, and with the
            // phone_id check outside the subscription-id test.
            if (AppUtils.hasDualSim()) {
                int subscriptionId = DeviceManager.getInstance(context).getSubIdForSlot(simSlot);
                String smsSubscriptionColumn = DeviceManager.getInstance(context).getMeid();
                DebugLog.logDebug("SmartChat:SendSMSMessage","subscriptionId : " + subscriptionId + " smsSubscriptionColumn : "
                        + smsSubscriptionColumn);
                if ((-1 != subscriptionId) && (!smsSubscriptionColumn.equals("")))
                {
                    if (smsSubscriptionColumn.equals ("sim_slot")
                            || smsSubscriptionColumn.equals ("phone_id")
                            || smsSubscriptionColumn.equals("sim_id")
                            || smsSubscriptionColumn.equals("sub_id")){
                        cv.put(smsSubscriptionColumn, 0);
                    }
                    else {
                        cv.put(smsSubscriptionColumn, subscriptionId);
                    }
                }
                DeviceManager.getInstance(context);
                if (DeviceManager.hasPhoneIdInMessages()
                        && !smsSubscriptionColumn.equalsIgnoreCase("phone_id")){
                    DebugLog.logDebug("SmartChat:SendSMSMessage","Phone ID and Subscription columns are "
                            + "different so insert phone_id");
                    cv.put ("phone_id", 0);
                }
            }
            cv.put ( "body", message );

            Uri uri = Uri.parse ( "content://sms/" );

            // The inserted row's URI becomes the data of every sent and delivery intent, so
            // MessageStatusReceiver can match each callback to this row.
            Uri myMessage = NgnAppInfo.getContext().getContentResolver().insert(uri,cv);
            ThreadResolver.updateMessageStatus ( number, "sending", "SMS" );
            ArrayList<PendingIntent> deliveryIntents;
            ArrayList<PendingIntent> sentIntents;

            {
                deliveryIntents = new ArrayList<PendingIntent>(messageCount) ;
                sentIntents = new ArrayList<PendingIntent>(messageCount);
                // One sent intent and one delivery intent per part. All use request code 0 and the
                // same row URI, so getBroadcast hands back one shared PendingIntent for all
                // delivery intents, and two for the sent intents: one for the non-last parts and
                // one for the last part. For a three-part message, the sent list holds A, A, B.
                for (int i = 0; i < messageCount; i++) {
                    PendingIntent deliveryIntent = PendingIntent.getBroadcast(
                        context, 0,
                        new Intent("com.selnevan.ello.SMS_DELIVERY", myMessage, context,
                        MessageStatusReceiver.class), 0);
                    deliveryIntents.add(deliveryIntent);
                    Intent sentIntent;
                    if((i == (messageCount-1)))
                    {
                        sentIntent = new Intent("com.selnevan.ello.SMS_SENT_LAST_SEG", myMessage, context,
                            MessageStatusReceiver.class);
                        // When CellularStateMonitor reports no service, a toast is shown, but the
                        // send still goes ahead.
                        if (!(CellularStateMonitor.serviceAvailable))
                        {
                            RegistrationRulesUtil.showToastForRegFeat(115, NgnAppInfo.getContext());
                        }

                        DebugLog.logDebug("SmartChat:SendSMSMessage",
                            "Send SMS_SENT_ACTION_LAST_SEG smsUri:" + myMessage);
                    }
                    else
                    {
                          sentIntent = new Intent("com.selnevan.ello.SMS_SENT", myMessage, context,
                              MessageStatusReceiver.class);
                              DebugLog.logDebug("SmartChat:SendSMSMessage",
                                  "Send SMS_SENT_ACTION smsUri:" + myMessage);
                    }
                    PendingIntent sentIntent1 = PendingIntent.getBroadcast(
                        context, 0, sentIntent, 0);
                    sentIntents.add(sentIntent1);
                }

                try {
                    // On dual-SIM devices the parts go out through DeviceManager with slot 0;
                    // otherwise they go through the default SmsManager.
                    if(AppUtils.hasDualSim()) {
                        DeviceManager.getInstance(context)
                                .sendMultipartSms(number, messageList, sentIntents,
                                        deliveryIntents, 0);
                    }
                    else {
                        smsManager.sendMultipartTextMessage(number, null, messageList, sentIntents, deliveryIntents);
                    }
                    // Analytics is logged only when the send call did not throw. An exception is
                    // only logged.
                    AnalyticsLogger.logAppMoSms2();
                } catch (Exception ex) {
                    DebugLog.logError("SmartChat:SendSMSMessage",
                            "SmsMessageSender.sendMessage: caught " + ex + " from SmsManager.sendTextMessage()");
                }
            }
        }
        else if (simSlot == 1) {
            // Same steps for slot 1, except that the slot-style columns and phone_id get 1, and
            // the phone_id check sits inside the subscription-id test.
            ContentValues cv = new ContentValues();
            cv.put("address", number);
            cv.put("date", d + "");
            cv.put("read", "1");
            cv.put("type", 4);
            cv.put("status", "64");

            if (AppUtils.hasDualSim()) {
                int subscriptionId = DeviceManager.getInstance(context).getSubIdForSlot(simSlot);
                String smsSubscriptionColumn = DeviceManager.getInstance(context).getMeid();
                DebugLog.logDebug("SmartChat:SendSMSMessage", "subscriptionId : " + subscriptionId + " smsSubscriptionColumn : "
                        + smsSubscriptionColumn);
                if ((-1 != subscriptionId) && (!smsSubscriptionColumn.equals("")))
                {
                    if (smsSubscriptionColumn.equals ("sim_slot")
                        || smsSubscriptionColumn.equals ("phone_id")
                        || smsSubscriptionColumn.equals("sim_id")
                        || smsSubscriptionColumn.equals("sub_id")) {
                        cv.put(smsSubscriptionColumn, 1);
                    }
                    else {
                        cv.put(smsSubscriptionColumn, subscriptionId);
                    }
                    DeviceManager.getInstance(context);
                    if (DeviceManager.hasPhoneIdInMessages()
                            && !smsSubscriptionColumn.equalsIgnoreCase("phone_id")){
                        DebugLog.logDebug("SmartChat:SendSMSMessage","Phone ID and Subscription columns are "
                                + "different so insert phone_id");
                        cv.put ("phone_id", 1);
                    }
                }
            }
            cv.put("body", message);

            Uri uri = Uri.parse("content://sms/");

            Uri myMessage = NgnAppInfo.getContext().getContentResolver().insert(uri, cv);
            ThreadResolver.updateMessageStatus(number, "sending", "SMS");
            ArrayList<PendingIntent> deliveryIntents;
            ArrayList<PendingIntent> sentIntents;

            {
                deliveryIntents = new ArrayList<PendingIntent>(messageCount);
                sentIntents = new ArrayList<PendingIntent>(messageCount);
                for (int i = 0; i < messageCount; i++) {
                    PendingIntent deliveryIntent = PendingIntent.getBroadcast(
                            context, 0,
                            new Intent("com.selnevan.ello.SMS_DELIVERY", myMessage, context,
                             MessageStatusReceiver.class), 0);
                    deliveryIntents.add(deliveryIntent);
                    Intent sentIntent;
                    if ((i == (messageCount - 1))) {
                        sentIntent = new Intent("com.selnevan.ello.SMS_SENT_LAST_SEG", myMessage, context,
                                MessageStatusReceiver.class);
                        if (!(CellularStateMonitor.serviceAvailable)) {
                            RegistrationRulesUtil.showToastForRegFeat(115, NgnAppInfo.getContext());
                        }

                        DebugLog.logDebug("SmartChat:SendSMSMessage",
                                "Send SMS_SENT_ACTION_LAST_SEG smsUri1 : " + myMessage);
                    } else {
                        sentIntent = new Intent("com.selnevan.ello.SMS_SENT", myMessage, context,
                                MessageStatusReceiver.class);
                        DebugLog.logDebug("SmartChat:SendSMSMessage",
                                "Send SMS_SENT_ACTION " + "smsUri1 : " + myMessage);

                    }
                    PendingIntent sentIntent1 = PendingIntent.getBroadcast(
                            context, 0, sentIntent, 0);
                    sentIntents.add(sentIntent1);
                }
                try {
                    // Slot 1 always sends through DeviceManager, whether or not hasDualSim reports
                    // true.
                    DeviceManager.getInstance(context)
                            .sendMultipartSms(number, messageList, sentIntents, deliveryIntents, 1);
                    ThreadResolver.updateMessageStatus(number, "sending", "SMS");

                    AnalyticsLogger.logAppMoSms2();
                } catch (Exception ex) {
                    DebugLog.logError("SmartChat:SendSMSMessage",
                            "SmsMessageSender.sendMessage: caught " + ex + " from SmsManager.sendTextMessage()");
                }
            }
        }
    }

    private static void sendCellularToGroupMember(String message, String number,
                                                  Uri myMessage, int simSlot)
    {
        // Sends one member's copy of a cellular group message. The member's own row URI is the
        // intent data, so sent and delivery reports reach that member's row.
        DebugLog.logDebug("SmartChat:SendSMSMessage","sendCellularToGroupMember count: ");
        Context context = NgnAppInfo.getContext();

        DebugLog.logDebug("SmartChat:SendSMSMessage", "sent number is : " +
            number + " msg_id: " + myMessage.getLastPathSegment());

        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> messageList = smsManager.divideMessage ( message );
        int messageCount = messageList.size();
        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messageCount);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageCount);
        // The same intent layout as sendSms: a delivery intent for each part, and a separate
        // action for the last part's sent report.
        for (int i = 0; i < messageCount; i++) {
            PendingIntent deliveryIntent = PendingIntent.getBroadcast(
                    context, 0 ,
                    new Intent("com.selnevan.ello.SMS_DELIVERY", myMessage, context,
                            MessageStatusReceiver.class), 0);

            deliveryIntents.add(deliveryIntent);
            Intent sentIntent;

            if((i == (messageCount-1)))
            {
                sentIntent = new Intent("com.selnevan.ello.SMS_SENT_LAST_SEG", myMessage,
                        context, MessageStatusReceiver.class);

                if (!(CellularStateMonitor.serviceAvailable))
                {
                    RegistrationRulesUtil.showToastForRegFeat(115, NgnAppInfo.getContext());
                }

                DebugLog.logDebug("SmartChat:SendSMSMessage", "Send SMS_SENT_ACTION_LAST_SEG smsUri:"
                        + myMessage);
            }
            else
            {
                sentIntent = new Intent("com.selnevan.ello.SMS_SENT", myMessage,
                        context, MessageStatusReceiver.class);
                DebugLog.logDebug("SmartChat:SendSMSMessage",
                        "Send SMS_SENT_ACTION smsUri:" + myMessage);
            }
            PendingIntent sentIntent1 = PendingIntent.getBroadcast (
                    context, 0, sentIntent, 0);
            sentIntents.add(sentIntent1);
        }

        // Slot 0 uses the default SmsManager, slot 1 goes through DeviceManager, and any other
        // slot sends nothing.
        if (simSlot == 0) {
            try {
                smsManager.sendMultipartTextMessage(number, null, messageList,
                        sentIntents, deliveryIntents);


                AnalyticsLogger.logAppMoSms2();
            } catch (Exception ex) {
                DebugLog.logError("SmartChat:SendSMSMessage",
                        "SmsMessageSender.sendMessage: caught " + ex + " from SmsManager.sendTextMessage()");
            }
        }
        else if (simSlot == 1)
        {
            try {
                DeviceManager.getInstance(context).sendMultipartSms(number, messageList,
                        sentIntents, deliveryIntents, simSlot);
                AnalyticsLogger.logAppMoSms2();
            } catch (Exception ex) {
                DebugLog.logError("SmartChat:SendSMSMessage",
                        "SmsMessageSender.sendMessage: caught " + ex + " from SmsManager.sendTextMessage()");
            }

        }
    }

    private static void sendBroadcastSmsOverCellular (Context context,
                LinkedHashSet<NgnPhoneNumber> phoneNumberList, String message, int simslot)
    {
        // Sends a group message over cellular by inserting one row per member and sending to each
        // member at once, unlike the Wi-Fi path, which serves one member at a time.
        DebugLog.logDebug ( "SmartChat:SendSMSMessage"," Enter SendBroadcastSMSOverCellular using simSlot" + simslot);

        ArrayList<MessageIdEntry> smsInfoList = new ArrayList<MessageIdEntry>();
        HashMap<Integer, ArrayList<MessageIdEntry>> msgIdMapList = new HashMap<Integer, ArrayList<MessageIdEntry>>();

        SmsManager smsManager;

        // On dual-SIM devices with API 22 or later, the manager for slot 0's active subscription
        // is chosen, with the default manager as the fallback. Here it is used only to split the
        // message; the sends happen in sendCellularToGroupMember.
        if ( AppUtils.hasDualSim() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1))
        {
            SubscriptionManager sm = SubscriptionManager.from ( context );
            SubscriptionInfo info = sm.getActiveSubscriptionInfoForSimSlotIndex ( 0 );
            smsManager = (info != null)
                ? SmsManager.getSmsManagerForSubscriptionId ( info.getSubscriptionId() )
                : SmsManager.getDefault();
        }
        else
        {
            smsManager = SmsManager.getDefault();
        }
        // divideMessage
        ArrayList<String> messageList = smsManager.divideMessage ( message );

        int messageCount = messageList.size();

        // An empty split list returns before any thread lookup or row insert.
        if (0 == messageCount)
        {
            DebugLog.logInfo ( "SmartChat:SendSMSMessage",
                "SmsBroadcastMessageSender.sendMessage: divideMessage returned empty messages. Original message is \"" +
                message + "\"");
            return;
        }

        // The first member's number is used only for the final status update. An empty set throws
        // NoSuchElementException here.
        String firstMsgNumber = phoneNumberList.iterator().next().getNumber();
        DebugLog.logInfo ( "SmartChat:SendSMSMessage", "SendBroadcastSMSOverCellular first number: " + firstMsgNumber );
        ArrayList<NgnPhoneNumber> arrayListMembers = new ArrayList<NgnPhoneNumber>(phoneNumberList);
        LinkedHashSet<NgnPhoneNumber> members = new LinkedHashSet<NgnPhoneNumber>(arrayListMembers);
        int groupId = ThreadResolver.getOrCreateThreadId (
                NgnAppInfo.getContext(), members);

        long d = System.currentTimeMillis();

        DebugLog.logDebug ( "SmartChat:SendSMSMessage", " messageCount : " + messageCount );

        // One ContentValues is reused for every member, and only "address" changes in the loop.
        ContentValues cv = new ContentValues();
        cv.put("date", d + "");
        cv.put("read", "1");
        cv.put("type", 4);
        cv.put("status", 64);
        //Add the thread_id for group
        cv.put("body", message);
        cv.put("thread_id", groupId);

        if (AppUtils.hasDualSim()) {
            int subscriptionId = DeviceManager.getInstance(context).getSubIdForSlot(simslot);
            String smsSubscriptionColumn = DeviceManager.getInstance(context).getMeid();
            DebugLog.logDebug("SmartChat:SendSMSMessage", "subscriptionId : " + subscriptionId
                    + " smsSubscriptionColumn : " + smsSubscriptionColumn);
            if ((-1 != subscriptionId) && (!smsSubscriptionColumn.equals(""))) {
                if (smsSubscriptionColumn.equals("sim_slot")
                    || smsSubscriptionColumn.equals("phone_id")
                    || smsSubscriptionColumn.equals("sim_id")
                    || smsSubscriptionColumn.equals("sub_id")) {
                    // The slot-style columns get the requested slot. phone_id is always set to 0,
                    // whatever slot was requested.
                    cv.put(smsSubscriptionColumn, simslot);
                } else {
                    cv.put(smsSubscriptionColumn, subscriptionId);
                }
                DeviceManager.getInstance(context);
                if (DeviceManager.hasPhoneIdInMessages()
                        && !smsSubscriptionColumn.equalsIgnoreCase("phone_id")){
                    DebugLog.logDebug("SmartChat:SendSMSMessage", "Phone ID and Subscription columns are "
                            + "different so insert phone_id");
                    cv.put ("phone_id", 0);
                }
            }
        }

        Uri uri = Uri.parse("content://sms/");

        int count = 0;
        int firstMsgId = 0;
        // Each member's row is inserted and sent to straight away, and its entry is recorded with
        // the member's own row id. The first row's id is kept as the group key.
        for ( NgnPhoneNumber np : phoneNumberList )
        {
            count ++;
            String firstMsgNumber1 = np.getNumber();
            cv.put("address", np.getNumber());
            Uri myMessage = NgnAppInfo.getContext().getContentResolver().insert(uri, cv);
            int newMsgId = Integer.parseInt(myMessage.getLastPathSegment());
            if(count == 1)
            {
                firstMsgId = newMsgId;
            }

            MessageIdEntry smsInfoObj = new MessageIdEntry();
            smsInfoObj.msgId = newMsgId;
            smsInfoObj.number = firstMsgNumber1;
            smsInfoObj.status = 2;
            smsInfoObj.groupId = groupId;
            smsInfoList.add(smsInfoObj);
            sendCellularToGroupMember ( message, firstMsgNumber1, myMessage, simslot);
        }

        DebugLog.logDebug ( "SmartChat:SendSMSMessage", "Adding into messageIdMapList");

        // All members' entries go to the messaging service under the first row id, along with the
        // member count.
        msgIdMapList.put ( firstMsgId, smsInfoList );
        Engine.initMediaStack().getMessagingService().insertSmsMessageIdMappings ( msgIdMapList,
            phoneNumberList.size() );

        ThreadResolver.updateMessageStatus ( firstMsgNumber, "sending", "SMS" );
    }


/**********************************************************************************************
 * Functions related to group messaging
 *
**********************************************************************************************/
    public static void sendSmstoNextGroupMember()
    {
        // Sends the Wi-Fi group message to the member now first in groupCache, so groupCache must
        // not be null when this is called. resendAllPendingWiFiSms calls it after
        // markSendingSMSAsFailed has already removed the member that just failed.
        DebugLog.logDebug ( "SmartChat:SendSMSMessage", " Enter sendSmstoNextGroupMember retry: false");
        boolean needHeader = false;
        Engine.initMediaStack().ensureStarted();
        String number = ((NgnPhoneNumber ) groupCache.members.iterator().next()).getNumber();
        number = number.replace ( " ", "" ).trim();
        number = number.replace ( "-", "" ).trim();
        DebugLog.logDebug("SmartChat:SendSMSMessage","sendSmstoNextGroupMember number: " + number
         + " msgId: " +groupCache.msgId);

        String sipuri = null;
        sipuri = UriUtils.toSipUri(number);

        NgnMessagingSession session = null;

        // When the stack is not started, the session stays null, nothing is sent and groupCache is
        // left unchanged, so the member can be tried again later.
        if (NgnShimLayerService.isStackStarted())
        {
            session = NgnMessagingSession.createOutgoing (
                NgnShimLayerService.sipStack, sipuri);
            if (session == null)
            {
                DebugLog.logWarn("SmartChat:SendSMSMessage", "Failed to create outgoing session");
                return;
            }
        }
        groupCache.retryCount = 1;
        DebugLog.logDebug("SmartChat:SendSMSMessage","sendSmstoNextGroupMember sentNum: " + groupCache.sentNumber);
        // If the next number differs from the last one sent, msgId moves to the next row id, which
        // relies on the group's rows being consecutive. For example, with rows 40, 41 and 42 for
        // members A, B and C, when A fails and is removed, B is next and msgId goes from 40 to 41.
        // The same number keeps the same row, so it is resent.
        if (!groupCache.sentNumber.replace ( " ", "" ).replace ( "-", "" ).trim().equalsIgnoreCase(number))
        {
           groupCache.msgId += 1;
        }

        if (session != null)
        {
            sendSmsRequestToNetwork(session, groupCache.message, groupCache.msgId,
                needHeader, number);
            // sentNumber is stored raw, which is why the comparison above strips spaces and
            // hyphens from it again.
            groupCache.sentNumber = groupCache.members.iterator().next().getNumber();
        }
    }

    // Sends the next cached chunk of a multi-part Wi-Fi SMS
    public static void sendNextChunkSms()
    {
        // Sends the next cached chunk, so chunkCache must not be null when this is called. Each
        // call sends one chunk. For example, a three-chunk message goes out as segment 1 of 3 in
        // sendSmsRequestToNetwork, then 2 of 3 and 3 of 3 from two calls here, and after the third
        // call the cache is cleared.
        DebugLog.logDebug ( "SmartChat:SendSMSMessage", " Enter sendNextChunkSms " );
        Engine.initMediaStack().ensureStarted();
        // The label is normalized before the SIP URI is built, since it may hold a plain number or
        // a SIP URI, depending on the caller of sendSmsRequestToNetwork.
        String number = UriUtils.normalizeNumber(chunkCache.label);
        DebugLog.logDebug ( "SmartChat:SendSMSMessage", " number: " + number );
        String sipuri = UriUtils.toSipUri(number);
        DebugLog.logDebug ( "SmartChat:SendSMSMessage", " SipUri number: " + sipuri );

        NgnMessagingSession session = null;

        if (NgnShimLayerService.isStackStarted())
        {
            session = NgnMessagingSession.createOutgoing (
                NgnShimLayerService.sipStack, sipuri);
            if (session == null)
            {
                DebugLog.logWarn("SmartChat:SendSMSMessage", "Failed to create outgoing session");
                return;
            }
        }

        if (session != null)
        {
            NgnSettings settings = Engine.initMediaStack().getSettings();
            String destPhNum = settings.getString(ConfigKeys.SMSC_URI, "sip:+15550100123@172.18.50.46");
            if (chunkCache.entries != null && chunkCache.entries.size() > 0)
            {
                // kind holds the last segment number sent, so it is advanced before use and stored
                // back for the next call.
                byte curSeg = (byte) (chunkCache.kind + 1);
                chunkCache.kind = curSeg;
                byte totalSeg = chunkCache.flags;
                byte statusFlag = chunkCache.mode;
                DebugLog.logDebug("SmartChat:SendSMSMessage", "mChunkMessages.hasEmoj" + chunkCache.enabled);
                // The binary flag uses the emoji flag cached with the message and an ASCII test on
                // this chunk alone, not the static hasEmoji that was already reset.
                if ((false == chunkCache.enabled) &&
                    (false == containsExtendedAscii(chunkCache.entries.get(0))))
                {
                    // Every part reuses the first part's row id and status flag, and is never
                    // flagged as a retry.
                    session.sendBinaryMessage(chunkCache.entries.get(0), destPhNum, chunkCache.count,
                            false, false, statusFlag, curSeg, totalSeg);
                }
                else
                {
                    session.sendBinaryMessage(chunkCache.entries.get(0), destPhNum, chunkCache.count,
                            true, false, statusFlag, curSeg, totalSeg);
                }
                chunkCache.entries.remove(0);
            }
            // Clearing the cache when no entries are left ends the message. When the stack is
            // down, this step is skipped and the chunk waits in the cache.
            if (chunkCache.entries.size() == 0)
            {
                chunkCache = null;
            }
        }
    }

    private static boolean containsExtendedAscii(String message)
    {
        boolean found = false;
        DebugLog.logDebug("SmartChat:SendSMSMessage", " Enter isExtendedAsciiExists:");
        for (int i = 0; i < message.length(); i++)
        {
            // codePointAt at the high half of a surrogate pair returns the full code point, which
            // is above 127, so any emoji counts. The loop stops at the first hit. An empty string
            // returns false.
            if (message.codePointAt(i) > 127)
            {
                DebugLog.logDebug("SmartChat:SendSMSMessage",
                        " isExtendedAsciiExists message contains special char " + message);
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * State for one Wi-Fi group send. members holds the recipients still to serve, with the
     * current one first. msgId is the provider row of the current member. sentNumber is the last
     * number handed to the network, in the raw form the caller gave.
     */
    public static final class GroupSendState
    {
        public LinkedHashSet<NgnPhoneNumber> members;
        public String  message;
        public int     msgType;
        public int     groupId;
        public int     retryCount;
        public int     msgId;
        public String  sentNumber;
    }

    /**
     * One entry per member row of a group send. It is passed to the messaging service in a map
     * keyed by the group's first row id.
     */
    public static final class MessageIdEntry
    {
        public int     msgId;
        public String  number;
        public int     status;
        public int     simSlot;
        public int     groupId;
    }
}
