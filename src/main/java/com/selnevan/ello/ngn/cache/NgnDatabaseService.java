/*
 * Keeps the app's conversation store in step with SMS, MMS, chat and call events, and answers
 * draft and last-event lookups for the conversation list. Writers such as addSmsEvents,
 * deleteMmsEvents or loadCalls pack their maps into nested Bundles and post them as numbered
 * messages to a static MessageHandler on a background HandlerThread. The ProviderUtil writes, the
 * data service cache updates, the DB-update broadcasts and the conversation refreshes therefore
 * run one at a time, off the caller's thread. Readers such as getCallFor, getSession or
 * countNumbers query the content provider directly on the caller's thread and map the first row
 * into a ContactDetails or ConversationEvent. start() must run before any method that posts a
 * message, and stop() quits the looper so later posts are lost. updateCalls, processNumbers and
 * addCall or addVoiceChat with the KEY_WIFI_CALLING setting off write synchronously instead.
 */
package com.selnevan.ello.ngn.cache;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnCallLogService;
import com.selnevan.ello.ngn.api.NgnDataService;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.MessageMode;
import com.selnevan.ello.ngn.model.ContactDetails;
import com.selnevan.ello.ngn.model.ContactEntry;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventDeferred;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnEventVoiceChat;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.provider.SmartChatContract;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Besides the looper it keeps no per-instance data; the handler every instance posts to is static.
 */
public class NgnDatabaseService implements NgnCallLogService {

    /**
     * Static, so every instance shares one handler, and the last start() call decides which thread
     * runs the queued work. It stays null until start() runs, so each method that calls
     * obtainMessage on it throws NullPointerException before then. stop() leaves it set.
     */
    private static MessageHandler handler;
    /**
     * Looper of the HandlerThread made in start(). stop() quits it and clears this field, so a
     * second stop() does nothing.
     */
    private Looper looper;

    /**
     * Runs on the background looper and dispatches on msg.what. Each case unpacks the Bundle that
     * one of the outer queueing methods built, so a change to a key name or to the nesting on one
     * side must also be made on the other. Cases run one after another, so a slow provider write
     * delays every later queued message. A what value with no case is ignored.
     */
    public final class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // Call batch queued by loadCalls. The same static worker runs synchronously when
                // updateCalls is used.
                case 102 : {
                    DebugLog.logInfo("SmartChat:NgnDatabaseService", "handleCallUpdate(message)");
                    if (msg != null && msg.getData() != null) {
                        handleCallUpdateUsingBundle(msg.getData());
                    }
                    break;
                }
                case 103 : {
                    DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleSmsUpdate(message)");
                    if (msg != null) {
                        if (msg.getData() != null) {
                            // Rebuilds the map that updateSmsEvents packed. Only the "update"
                            // sub-bundle is read, and each of its keys is the decimal string of an
                            // Integer id, so "42" becomes 42. A key that is not a decimal integer
                            // makes Integer.valueOf throw NumberFormatException, which nothing in
                            // this case catches.
                            HashMap<Integer, NgnEventSMS> mSMSToBeUpdated = null;
                            Bundle bundle = msg.getData();
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleSmsUpdateUsingBundle");
                            mSMSToBeUpdated = new HashMap<Integer, NgnEventSMS>();
                            Set<String> keys = bundle.keySet();
                            for (String key : keys) {
                                if (key.equals("update")) {
                                    Bundle smsUpdateBundle = bundle.getBundle(key);
                                    Set<String> smsKeys = smsUpdateBundle.keySet();
                                    for (String messageId : smsKeys) {
                                        NgnEventSMS sms = (NgnEventSMS) smsUpdateBundle.getParcelable(messageId);
                                        mSMSToBeUpdated.put(Integer.valueOf(messageId), sms);
                                    }
                                }
                            }
                            
                            // The map is never null here. With an empty batch nothing is written
                            // and no refresh happens. Entries are written in HashMap order, not in
                            // the caller's order.
                            if (mSMSToBeUpdated != null && mSMSToBeUpdated.size() > 0) {
                                DebugLog.logDebug("SmartChat:NgnDatabaseService", "mSMSToBeUpdated.size() : " + mSMSToBeUpdated.size());
                                Set<Integer> mkeys = mSMSToBeUpdated.keySet();
                                for (Integer trxId : mkeys) {
                                    NgnEventSMS sms = (NgnEventSMS) mSMSToBeUpdated.get(trxId);
                                    ProviderUtil.updateSmsEvent(NgnAppInfo.getContext(), sms, false);
                                }                            
                                // One refresh for the whole batch, after every update has been
                                // written.
                                ThreadResolver.refreshConversations(false, false, false);
                            }                            
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "Exit handleSmsUpdateUsingBundle");
                        }
                    } else {
                            DebugLog.logWarn("SmartChat:NgnDatabaseService", "handleSmsUpdate(message) message is null");
                    }
                    break;
                }
                // Add batch from addSmsEvents, keyed "add" and unpacked the same way as the update
                // case.
                case 104 : {
                    DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleSmsAdd(message)");
                    if (msg != null) {
                        if (msg.getData() != null) {
                            Bundle bundle = msg.getData();
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleSmsAddUsingBundle ");
                            HashMap<Integer, NgnEventSMS> mSMSToBeAdded = null;
                            mSMSToBeAdded = new HashMap<Integer, NgnEventSMS>();
                            Set<String> keys = bundle.keySet();
                            for (String key : keys) {
                                if (key.equals("add")) {
                                    Bundle smsAddBundle = bundle.getBundle(key);
                                    Set<String> smsKeys = smsAddBundle.keySet();
                                    for (String messageId : smsKeys) {
                                        NgnEventSMS sms = (NgnEventSMS) smsAddBundle.getParcelable(messageId);
                                        mSMSToBeAdded.put(Integer.valueOf(messageId), sms);
                                    }
                                }
                            }
                            
                            if (mSMSToBeAdded != null && mSMSToBeAdded.size() > 0) {
                                DebugLog.logDebug("SmartChat:NgnDatabaseService", "mSMSToBeAdded.size() : " + mSMSToBeAdded.size());
                                Set<Integer> mkeys = mSMSToBeAdded.keySet();
                                for (Integer trxId : mkeys) {
                                    NgnEventSMS sms = (NgnEventSMS) mSMSToBeAdded.get(trxId);
                                    DebugLog.logDebug("SmartChat:NgnDatabaseService", " SMSToBeAdded messageId: " + trxId
                                             + " sms.number :" + sms.number);
                                    // checkMessageIdStatus decides per id: 0 inserts a new row
                                    // under sms.number, 1 updates the existing row, and any other
                                    // value is logged as an already present match and skipped. For
                                    // example, an id whose check returns 1 becomes an update, not
                                    // a second row. Unlike the update case, no conversation
                                    // refresh follows the batch.
                                    int smsStatus = ProviderUtil.checkMessageIdStatus(NgnAppInfo.getContext(), trxId, sms.status);
                                    if (smsStatus == 0) {
                                        ProviderUtil.insertSmsEvent(NgnAppInfo.getContext(), sms, sms.number);
                                    } else if (smsStatus == 1) {
                                        ProviderUtil.updateSmsEvent(NgnAppInfo.getContext(), sms, false);
                                    } else {
                                        DebugLog.logDebug("SmartChat:NgnDatabaseService",
                                                "Skip adding as EVENT_PRESENT_STATUS_MATCH for  messageId " + trxId);
                                    }
                                }
                            }                        
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "Exit handleSmsAddUsingBundle ");
                        }
                    }
                    break;
                }
                // Delete batch from deleteSmsEvents. Each key is a native id, which
                // getSmartChatEventId turns into this store's event id using type code 1, the code
                // this class passes for SMS.
                case 105 : {
                    DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleSmsDelete(message)");
                    if (msg != null) {
                        if (msg.getData() != null) {
                            Bundle bundle = msg.getData();
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleSmsDeleteUsingBundle");
                            HashMap<Integer, NgnEventSMS> mSMSToBeDeleted = null;
                            mSMSToBeDeleted = new HashMap<Integer, NgnEventSMS>();
                            Set<String> keys = bundle.keySet();
                            for (String key : keys) {
                                if (key.equals("delete")) {
                                    Bundle smsDeleteBundle = bundle.getBundle(key);
                                    Set<String> smsKeys = smsDeleteBundle.keySet();
                                    for (String messageId : smsKeys) {
                                        NgnEventSMS sms = (NgnEventSMS) smsDeleteBundle.getParcelable(messageId);
                                        mSMSToBeDeleted.put(Integer.valueOf(messageId), sms);
                                    }
                                }
                            }
                            
                            if (mSMSToBeDeleted != null && mSMSToBeDeleted.size() > 0) {
                                DebugLog.logDebug("SmartChat:NgnDatabaseService", "mSMSToBeDeleted.size() : " + mSMSToBeDeleted.size());
                                Set<Integer> mkeys = mSMSToBeDeleted.keySet();
                                for (Integer trxId : mkeys) {
                                    NgnEventSMS sms = (NgnEventSMS) mSMSToBeDeleted.get(trxId);
                                    int nativeEventId = trxId;
                                    int eventId = ProviderUtil.getSmartChatEventId(NgnAppInfo.getContext(), nativeEventId,
                                            1, null);
                                    // A groupId of zero or less is treated as a one-to-one SMS. A
                                    // positive groupId belongs to a group and is removed through
                                    // deleteGroupEventFromDB instead.
                                    if (sms.groupId <= 0) {
                                        // The stored event type is read back from the conversation
                                        // detail rows for this event id, limited to types 1 and
                                        // 10, and only the first row counts. It stays 0 when no
                                        // row matches or the query throws, and deleteEventFromDB
                                        // then receives that 0.
                                        int eventType = 0;
                                        Cursor smsCursor = null;
                                        try {
                                            smsCursor = NgnAppInfo.getContext().getContentResolver()
                                                    .query(SmartChatContract.ConversationDetailContract.uri, null,
                                                            "event_id = ? and (event_type=? or event_type=?)",
                                                            new String[] { String.valueOf(eventId), "1", "10" }, null);
                                            if (smsCursor != null && smsCursor.getCount() > 0) {
                                                smsCursor.moveToFirst();
                                                eventType = smsCursor.getInt(smsCursor.getColumnIndex("event_type"));
                                            }
                                        } catch (Exception e) {
                                            DebugLog.logError("SmartChat:NgnDatabaseService", e.toString());
                                        } finally {
                                            if (smsCursor != null) {
                                                smsCursor.close();
                                            }
                                        }
                                        
                                        // deleteEventFromDB gets -1 as the contact id and returns
                                        // how many rows went. Only a positive count with a
                                        // non-null number leads to the addNumber call on the data
                                        // service, the broadcast and the refresh.
                                        int nwcount = ProviderUtil.deleteEventFromDB(NgnAppInfo.getContext(), -1, sms.number, eventId,
                                                eventType, false);
                                        if (sms.number != null && nwcount > 0) {
                                            NgnDataService ds = Engine.initMediaStack().getDataService();
                                            ds.addNumber(new NgnPhoneNumber(sms.number));
                                            // The broadcast goes out only if this number's
                                            // conversation is the active one (see
                                            // sendDBUpdateBroadcast). It carries type 1 and the
                                            // SmartChat event id, not the native id.
                                            sendDBUpdateBroadcast(sms.number, -1, eventId, 1,
                                                    MessageMode.DbAction.DELETE);
                                            ThreadResolver.refreshConversations(false, false, false);
                                        }
                                    } else {
                                        // For a group SMS, the row is looked up in the SMS table
                                        // by a message_id equal to the SmartChat event id, and its
                                        // _id is what deleteGroupEventFromDB removes. If no row
                                        // matches, nothing is deleted, cached or broadcast for
                                        // this id.
                                        Cursor smsCursor = null;
                                        try {
                                            smsCursor = NgnAppInfo.getContext().getContentResolver()
                                                    .query(SmartChatContract.SmsContract.uri, null, "message_id = ?",
                                                            new String[] { String.valueOf(eventId) }, null);
                                            if (smsCursor != null) {
                                                DebugLog.logDebug("SmartChat:NgnDatabaseService",
                                                        "handleSmsDeleteUsingBundle SMS smsCursor.getCount() : "
                                                                + smsCursor.getCount());
                                            }
                                            if (smsCursor != null && smsCursor.getCount() > 0) {
                                                smsCursor.moveToFirst();
                                                int eventIdNew = smsCursor.getInt(smsCursor.getColumnIndex("_id"));
                                                DebugLog.logDebug("SmartChat:NgnDatabaseService",
                                                        "handleSmsDeleteUsingBundle SMS eventId : " + eventIdNew);
                                                // deleteGroupEventFromDB returns the group's
                                                // ConversationEvent, which updateItem stores for
                                                // that group. The broadcast still carries eventId,
                                                // not the table _id read above.
                                                ConversationEvent event = ProviderUtil.deleteGroupEventFromDB(
                                                        NgnAppInfo.getContext(), sms.groupId, eventIdNew, 1);
                                                
                                                NgnDataService ds = Engine.initMediaStack().getDataService();
                                                ds.updateItem(sms.groupId, event);
                                                sendDBUpdateBroadcast(null, sms.groupId, eventId, 1,
                                                        MessageMode.DbAction.DELETE);
                                            }
                                        } catch (Exception e) {
                                            DebugLog.logError("SmartChat:NgnDatabaseService", e.toString());
                                        } finally {
                                            if (smsCursor != null) {
                                                smsCursor.close();
                                            }
                                        }
                                    }
                                }                            
                            }
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "Exit handleSmsDeleteUsingBundle");
                        }
                    }
                    break;
                }
                // MMS update batch from updateMmsEvents. Outer keys are decimal ids, and each
                // value is a Bundle keyed by phone number, as prepareMmsBundle builds it. The
                // inner loop therefore walks numbers and writes each NgnEventMms through
                // updateMmsEvent. One refresh follows the whole batch, even an empty one.
                case 106 : {
                    DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleMmsUpdate()");
                    if (msg != null && msg.getData() != null) {
                        Bundle bundle = msg.getData();
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleMmsUpdateUsingBundle");
                        Set<String> keys = bundle.keySet();
                        for (String key : keys) {
                            Bundle mmsInfo = (Bundle) bundle.get(key);
                            Set<String> mmsKeys = mmsInfo.keySet();
                            for (String fromNumber : mmsKeys) {
                                NgnEventMms evtMms = (NgnEventMms) mmsInfo.get(fromNumber);
                                ProviderUtil.updateMmsEvent(NgnAppInfo.getContext(), evtMms);
                            }
                        }
                        ThreadResolver.refreshConversations(false, false, false);
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Exit handleMmsUpdateUsingBundle");
                    }
                    break;
                }
                // MMS add batch from addMmsEvents. Each event is inserted under its own number
                // field rather than the inner key. Unlike the SMS add case, no existence check and
                // no refresh run.
                case 107 : {
                    DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleMmsAdd()");
                    if (msg != null && msg.getData() != null) {
                        Bundle bundle = msg.getData();
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleMmsAddUsingBundle");
                        Set<String> keys = bundle.keySet();
                        for (String key : keys) {
                            Bundle mmsInfo = (Bundle) bundle.get(key);
                            Set<String> mmsKeys = mmsInfo.keySet();
                            for (String fromNumber : mmsKeys) {
                                NgnEventMms evtMms = (NgnEventMms) mmsInfo.get(fromNumber);
                                ProviderUtil.insertMmsEvent(NgnAppInfo.getContext(), evtMms, evtMms.number);
                            }
                        }
                        
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleMmsAddUsingBundle");
                    }
                    break;
                }
                // MMS delete batch from deleteMmsEvents. The outer key is parsed as the native id
                // and passed to getSmartChatEventId together with type code 3 and the inner
                // phone-number key, so the lookup depends on both. A non-numeric outer key makes
                // Integer.parseInt throw NumberFormatException.
                case 108 : {
                    DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleMmsDelete()");
                    if (msg != null && msg.getData() != null) {
                        Bundle bundle = msg.getData();
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleMmsDeleteUsingBundle");
                        Set<String> keys = bundle.keySet();
                        for (String key : keys) {
                            Bundle mmsInfo = (Bundle) bundle.get(key);
                            Set<String> mmsKeys = mmsInfo.keySet();
                            for (String fromNumber : mmsKeys) {
                                NgnEventMms evtMms = (NgnEventMms) mmsInfo.get(fromNumber);
                                int nativeEventId = Integer.parseInt(key);
                                int eventId = ProviderUtil.getSmartChatEventId(NgnAppInfo.getContext(), nativeEventId,
                                        3, fromNumber);
                                // Same split as the SMS delete. A non-group MMS goes through
                                // deleteEventFromDB with type 3, and the cache step and refresh
                                // follow only when rows went. A group MMS is deleted by event id
                                // directly, with no row lookup, and its cache update and broadcast
                                // follow unconditionally.
                                if (evtMms.groupId <= 0) {
                                    int nwcount = ProviderUtil.deleteEventFromDB(NgnAppInfo.getContext(), -1, evtMms.number, eventId,
                                            3, false);
                                    if (evtMms.number != null && nwcount > 0) {
                                        NgnDataService ds = Engine.initMediaStack().getDataService();
                                        ds.addNumber(new NgnPhoneNumber(evtMms.number));
                                        sendDBUpdateBroadcast(evtMms.number, -1, eventId, 3,
                                                MessageMode.DbAction.DELETE);
                                        ThreadResolver.refreshConversations(false, false, false);
                                    }
                                } else {
                                    ConversationEvent event = ProviderUtil.deleteGroupEventFromDB(NgnAppInfo.getContext(),
                                            evtMms.groupId, eventId, 3);                                            
                                    NgnDataService ds = Engine.initMediaStack().getDataService();
                                    ds.updateItem(evtMms.groupId, event);
                                    sendDBUpdateBroadcast(null, evtMms.groupId, eventId, 3,
                                            MessageMode.DbAction.DELETE);
                                }
                            }
                        }
                        
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Exit handleMmsDeleteUsingBundle");
                    }
                    break;
                }
                // Erase, lock and delete work lives in public static helpers further down, which
                // take the Message as their only input.
                case 110 : {
                    handleEraseHistory(msg);
                    break;
                }
                case 111 : {
                    handleLockUnlock(msg);
                    break;
                }
                case 115 : {
                    handleDeleteEvent(msg);
                    break;
                }
                // Sets a contact's default number. The Bundle's "contactId" int is passed in the
                // groupId position of updateDefaultNumberForContact. Missing keys read as null, 0
                // and false by Bundle's defaults. The ACTION_DEFAULT_NUMBER_UPDATE broadcast
                // carries no extras, so it tells receivers only that a change happened.
                case 112 : {
                    DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleDefaultNumUpdate");
                    if (msg == null) {
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "message is null in handleDefaultNumUpdate");
                    } else {
                        Bundle data = msg.getData();
                        if (data == null) {
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "bundle is null in handleDefaultNumUpdate");
                        } else {                                    
                            String number = data.getString("number");
                            int groupId = data.getInt("contactId");
                            boolean updateDefaultMessagingNumber = data
                                    .getBoolean("isDefaultMessagingNumber");
                            ProviderUtil.updateDefaultNumberForContact(NgnAppInfo.getContext(), number, groupId,
                                    updateDefaultMessagingNumber);
                            Intent intent = new Intent("com.selnevan.ello.ACTION_DEFAULT_NUMBER_UPDATE");
                            NgnAppInfo.getContext().sendBroadcast(intent);
                        }
                    }
                    break;
                }
                // Chat insert: the parcel under "chat" goes straight to insertChatEvent. No
                // refresh or cache update runs here.
                case 113 :
                    if (msg == null) {
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "message is null in handleInsertChatEvent");
                    } else {
                        Bundle data = msg.getData();
                        if (data == null) {
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "bundle is null in handleInsertChatEvent");
                        } else {                            
                            NgnEventChat chat = (NgnEventChat) data.getParcelable("chat");
                            ProviderUtil.insertChatEvent(NgnAppInfo.getContext(), chat);
                        }
                    }
                    break;
                // Chat status: the value under the lower-case key "retrycnt" is passed as the last
                // argument of updateChatMessageStatus. Senders must use these exact spellings,
                // which differ from the long chat case's "chatStatus" and "retryCnt".
                case 116 : {
                    if (msg == null) {
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "message is null in handleChatStatusUpdate");
                    } else {
                        Bundle data = msg.getData();
                        if (data == null) {
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "bundle is null in handleChatStatusUpdate");
                        } else {                            
                            String messageId = data.getString("messageId");
                            int status = data.getInt("status");
                            int durationInSecs = data.getInt("retrycnt");
                            ProviderUtil.updateChatMessageStatus(NgnAppInfo.getContext(), messageId, status, durationInSecs);
                        }
                    }
                    break;
                }
                // Chat notification status: the "isDeliveredStatus" flag and the int stored under
                // "status" are passed unchanged to updateChatNotificationStatus, the int as its
                // last argument.
                case 117 : {
                    if (msg == null) {
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "message is null in handleChatNotificationStatusUpdate");
                    } else {
                        Bundle data = msg.getData();
                        if (data == null) {
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "bundle is null in handleChatNotificationStatusUpdate");
                        } else {                            
                            String messageId = data.getString("messageId");
                            boolean isDeliveredStatus = data
                                    .getBoolean("isDeliveredStatus");
                            int eventId = data.getInt("status");
                            ProviderUtil.updateChatNotificationStatus(NgnAppInfo.getContext(), messageId, isDeliveredStatus,
                                    eventId);
                        }
                    }
                    break;
                }
                // Voice chat insert, queued by addVoiceChat when the KEY_WIFI_CALLING setting is
                // on. Here insertVoiceChat gets true, whereas the synchronous path in addVoiceChat
                // passes false.
                case 118 :
                    if (msg == null) {
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "message is null in handleInsertVoiceChatEvent");
                    } else {
                        Bundle data = msg.getData();
                        if (data == null) {
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "bundle is null in handleInsertVoiceChatEvent");
                        } else {                            
                            NgnEventVoiceChat chat = (NgnEventVoiceChat) data.getParcelable("voice_chat");
                            ProviderUtil.insertVoiceChat(NgnAppInfo.getContext(), chat, true);
                        }
                    }
                    break;
                // Long chat insert, read from key "long_chat".
                case 119 :
                    if (msg == null) {
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "message is null in handleInsertLongChatEvent");
                    } else {
                        Bundle data = msg.getData();
                        if (data == null) {
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "bundle is null in handleInsertLongChatEvent");
                        } else {                            
                            NgnEventLongChat chat = (NgnEventLongChat) data.getParcelable("long_chat");
                            ProviderUtil.insertLongChatEvent(NgnAppInfo.getContext(), chat);
                        }
                    }
                    break;
                // Long chat status: reads "chatStatus" and "retryCnt" (capital C), not the
                // "status" and "retrycnt" keys of the chat status case.
                case 121 : {
                    if (msg == null) {
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "message is null in handleLongChatStatusUpdate");
                    } else {
                        Bundle data = msg.getData();
                        if (data == null) {
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "bundle is null in handleLongChatStatusUpdate");
                        } else {                            
                            String messageId = data.getString("messageId");
                            int status = data.getInt("chatStatus");
                            int durationInSecs = data.getInt("retryCnt");
                            ProviderUtil.updateLongChatMessageStatus(NgnAppInfo.getContext(), messageId, status, durationInSecs);
                        }
                    }
                    break;
                }
                // Mirror of the default number update. It calls removeDefaultNumberForContact with
                // the same keys and sends the same broadcast, which carries no extras.
                case 124 : {
                    DebugLog.logDebug("SmartChat:NgnDatabaseService", "Enter handleRemoveDefaultNumber : message : " + msg);
                    if (msg == null) {
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "message is null in handleRemoveDefaultNumber");
                    } else {
                        Bundle data = msg.getData();
                        if (data == null) {
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "bundle is null in handleRemoveDefaultNumber");
                        } else {                            
                            String number = data.getString("number");
                            int groupId = data.getInt("contactId");
                            boolean updateDefaultMessagingNumber = data
                                    .getBoolean("isDefaultMessagingNumber");
                            ProviderUtil.removeDefaultNumberForContact(NgnAppInfo.getContext(), number, groupId,
                                    updateDefaultMessagingNumber);
                            Intent intent = new Intent("com.selnevan.ello.ACTION_DEFAULT_NUMBER_UPDATE");
                            NgnAppInfo.getContext().sendBroadcast(intent);
                        }
                    }
                    break;
                }
                // Queued by markAllAsRead. The provider write runs first; only then do
                // setLabel(contactId, number) on the data service and the conversation refresh
                // run. A missing contactId reads as 0 and a missing number as null.
                case 125 : {
                    DebugLog.logDebug("SmartChat:NgnDatabaseService", "Enter handleMarkAllAsRead");
                    if (msg == null) {
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "message is null in handleMarkAllAsRead");
                    } else {
                        Bundle data = msg.getData();
                        if (data == null) {
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "bundle is null in handleMarkAllAsRead");
                        } else {                            
                            String number = data.getString("number");
                            int contactId = data.getInt("contactId");
                            ProviderUtil.markAllAsRead(NgnAppInfo.getContext(), number, contactId);
                            NgnDataService ds = Engine.initMediaStack().getDataService();
                            ds.setLabel(contactId, number);
                            ThreadResolver.refreshConversations(false, false, false);
                        }
                    }
                    break;
                }
                // Needs no Bundle. It only calls markAllSendingMessagesAsFailed and does no
                // refresh or cache update.
                case 126 : {
                    DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleMarkSendingMessagesAsFailed");
                    ProviderUtil.markAllSendingMessagesAsFailed(NgnAppInfo.getContext());
                    break;
                }
                case 129 : {
                    DebugLog.logDebug("SmartChat:NgnDatabaseService", "Enter handleMarkAllAsReadForGrp");
                    if (msg == null) {
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "message is null in handleMarkAllAsReadForGrp");
                    } else {
                        Bundle data = msg.getData();
                        if (data == null) {
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "bundle is null in handleMarkAllAsReadForGrp");
                        } else {                            
                            int groupId = data.getInt("groupId");
                            // This marks every event of the group as read, gives the list's cache
                            // the group's entry as the store now has it (no unread mark), and then
                            // refreshes conversations. A missing groupId reads as 0.
                            ProviderUtil.markGroupEventsAsRead(NgnAppInfo.getContext(), groupId);
                            Engine.initMediaStack().getDataService().updateItem(groupId,
                                    ProviderUtil.updateConversationForGroup(NgnAppInfo.getContext(), groupId));
                            ThreadResolver.refreshConversations(false, false, false);
                        }
                    }
                    break;
                }
                // Deferred message insert: the parcel under "deferred_message" goes to
                // insertDeferredMessage.
                case 130 : {
                    if (msg == null) {
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "message is null in handleInsertLongChatEvent");
                    } else {
                        Bundle data = msg.getData();
                        if (data == null) {
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "bundle is null in handleInsertLongChatEvent");
                        } else {                            
                            NgnEventDeferred message = (NgnEventDeferred) data.getParcelable("deferred_message");
                            ProviderUtil.insertDeferredMessage(NgnAppInfo.getContext(), message);
                        }
                    }
                    break;
                }
                // Read updates queued by updateSmsReadStatus. The bundle is unpacked exactly as in
                // the plain update case.
                case 131 : {
                    DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleSmsUpdateRead(message)");
                    if (msg != null) {
                        if (msg.getData() != null) {
                            HashMap<Integer, NgnEventSMS> mSMSToBeUpdated = null;
                            Bundle bundle = msg.getData();
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleSmsUpdateReadUsingBundle");
                            mSMSToBeUpdated = new HashMap<Integer, NgnEventSMS>();
                            Set<String> keys = bundle.keySet();
                            for (String key : keys) {
                                if (key.equals("update")) {
                                    Bundle smsUpdateBundle = bundle.getBundle(key);
                                    Set<String> smsKeys = smsUpdateBundle.keySet();
                                    for (String messageId : smsKeys) {
                                        NgnEventSMS sms = (NgnEventSMS) smsUpdateBundle.getParcelable(messageId);
                                        mSMSToBeUpdated.put(Integer.valueOf(messageId), sms);
                                    }
                                }
                            }
                            
                            if (mSMSToBeUpdated != null && mSMSToBeUpdated.size() > 0) {
                                DebugLog.logDebug("SmartChat:NgnDatabaseService", "mSMSToBeUpdated.size() : " + mSMSToBeUpdated.size());
                                // Sums sms.count per sender number for every event whose read
                                // update changed something (status above 0), then hands the totals
                                // to loadNumbers once at the end. Example: two updated SMS from
                                // one number with counts 2 and 3 give that number a total of 5.
                                // Two events share a total only if NgnPhoneNumber's equals and
                                // hashCode treat their numbers as the same.
                                HashMap<NgnPhoneNumber, Integer> statsNumbers = new HashMap<NgnPhoneNumber, Integer>();
                                Set<Integer> mkeys = mSMSToBeUpdated.keySet();
                                for (Integer trxId : mkeys) {
                                    NgnEventSMS sms = (NgnEventSMS) mSMSToBeUpdated.get(trxId);
                                    int status = ProviderUtil.updateSmsReadEvent(NgnAppInfo.getContext(), sms);
                                    if (status > 0) {
                                        // A refresh is requested after each successful update
                                        // rather than once per batch, so a batch with n changes
                                        // requests n refreshes.
                                        ThreadResolver.refreshConversations(false, false, false);
                                        NgnPhoneNumber from = new NgnPhoneNumber(sms.number);
                                        
                                        Integer stats = statsNumbers.get(from);
                                        if (stats == null) {
                                            stats = 0;
                                        }
                                        stats = stats + sms.count;
                                        statsNumbers.put(from, stats);
                                    }
                                }
                                
                                if (statsNumbers.size() > 0) {
                                    Engine.initMediaStack().getDataService().loadNumbers(statsNumbers);
                                }
                            }
                            
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "Exit handleSmsUpdateReadUsingBundle");
                        }
                    }
                    break;
                }
                // MMS read updates from updateMmsReadStatus. That bundle has the single key
                // "update", and its inner keys are decimal ids, so the loop variable named
                // fromNumber holds an id here, not a number.
                case 132 : {
                    DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleMmsUpdateRead()");
                    if (msg != null && msg.getData() != null) {
                        Bundle bundle = msg.getData();
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleMmsUpdateReadUsingBundle");
                        // Totals work as in the SMS read case: evtMms.count is summed per number
                        // for the rows that changed, and loadNumbers runs once if any did.
                        HashMap<NgnPhoneNumber, Integer> statsNumbers = new HashMap<NgnPhoneNumber, Integer>();
                        Set<String> keys = bundle.keySet();
                        for (String key : keys) {
                            Bundle mmsInfo = (Bundle) bundle.get(key);
                            Set<String> mmsKeys = mmsInfo.keySet();
                            for (String fromNumber : mmsKeys) {
                                NgnEventMms evtMms = (NgnEventMms) mmsInfo.get(fromNumber);
                                int status = ProviderUtil.updateMmsReadEvent(NgnAppInfo.getContext(), evtMms);
                                if (status > 0) {
                                    ThreadResolver.refreshConversations(false, false, false);
                                    NgnPhoneNumber from = new NgnPhoneNumber(evtMms.number);
                                    
                                    Integer stats = statsNumbers.get(from);
                                    if (stats == null) {
                                        stats = 0;
                                    }
                                    stats = stats + evtMms.count;
                                    statsNumbers.put(from, stats);
                                }
                            }
                        }
                        
                        if (statsNumbers.size() > 0) {
                            Engine.initMediaStack().getDataService().loadNumbers(statsNumbers);
                        }
                        
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Exit handleMmsUpdateReadUsingBundle");
                    }
                    break;
                }
                // Group delivery status: messageId and fromUri go unchanged to
                // updateGroupDeliveryMessageStatus.
                case 133 : {
                    DebugLog.logDebug("SmartChat:NgnDatabaseService", "Enter handleGroupDeliveryStatusUpdate");
                    if (msg == null) {
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "message is null in handleChatStatusUpdate");
                    } else {
                        Bundle data = msg.getData();
                        if (data == null) {
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "bundle is null in handleChatStatusUpdate");
                        } else {                            
                            String messageId = data.getString("messageId");
                            String fromUri = data.getString("fromUri");
                            ProviderUtil.updateGroupDeliveryMessageStatus(NgnAppInfo.getContext(), messageId, fromUri);
                        }
                    }
                    break;
                }
                // Call insert, queued by addCall when the KEY_WIFI_CALLING setting is on. The
                // call's own number field is passed as the insert's number.
                case 135 : {
                    if (msg == null) {
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "message is null in handleInsertVoiceChatEvent");
                    } else {
                        Bundle data = msg.getData();
                        if (data == null) {
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "bundle is null in handleInsertVoiceChatEvent");
                        } else {                            
                            NgnEventCall call = (NgnEventCall) data.getParcelable("wifi_call");
                            ProviderUtil.insertCallEvent(NgnAppInfo.getContext(), call, call.number);
                        }
                    }
                    break;
                }
            }
        }        
    }

    /**
     * Deletes at most one draft for a number or a group and returns the deleted count. Without a
     * group (groupId <= 0), an SMS row with status 7 is tried first, and an MMS row with status 9
     * only if none exists; these are the codes this method treats as drafts. Only the first
     * matching row is used. Returns -1 when a non-group call has no number or no draft is found.
     * Otherwise it returns deleteEventFromDB's count, or 1 for any group delete.
     */
    @Override
    public final int countCalls(int contactId, NgnPhoneNumber num, int groupId) {
        int deletedCount = -1;
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Enter deleteDraftEvent.. contactId: " + contactId + " groupId: " + groupId);

        int eventId = -1;
        int eventTypeNew = -1;

        Cursor csr = null;
        boolean isDraftFound = false;
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "deleteDraftEvent number: " + (num != null ? num.getNumber() : "null"));

        // A null NgnPhoneNumber and one whose number is null both end up null here. Only the
        // non-group path then gives up.
        String sanitisedPhoneNumber = (num != null && num.getNumber() != null) ? num.getNumber() : null;
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "userNumber : " + sanitisedPhoneNumber);

        if (groupId <= 0) {
            if (sanitisedPhoneNumber == null) {
                DebugLog.logInfo("SmartChat:NgnDatabaseService", "deleteDraftEvent number is null");
                return deletedCount;
            }

            // The normalize step and the pass through NgnPhoneNumber both shape the string that
            // the number = ? match compares with stored rows.
            sanitisedPhoneNumber = ProviderUtil.normalizePhoneNumber(sanitisedPhoneNumber);
            final NgnPhoneNumber ngnDbNumber = new NgnPhoneNumber(sanitisedPhoneNumber); 
            sanitisedPhoneNumber = ngnDbNumber.getNumber();

            try {
                csr = NgnAppInfo.getContext().getContentResolver()
                        .query(SmartChatContract.SmsContract.uri, null, "number = ? AND status = ?",
                                new String[] { "" + sanitisedPhoneNumber, "7" }, null);
                if (csr != null && csr.getCount() > 0) {
                    // sms drafts are present
                    DebugLog.logDebug("SmartChat:NgnDatabaseService", "deleteDraftEvent from sms table for contact.");
                    // isDraftFound is set only by the SMS query, so it alone decides whether the
                    // MMS table is searched.
                    isDraftFound = true;
                    csr.moveToNext();
                    eventId = csr.getInt(csr.getColumnIndex("_id"));
                    // Event type 10 is recorded for an SMS draft and 3 for an MMS draft, and
                    // deleteEventFromDB receives that type.
                    eventTypeNew = 10;
                }
            } catch (Exception e) {
                DebugLog.logError("SmartChat:NgnDatabaseService", e.toString());
            } finally {
                if (csr != null) {
                    csr.close();
                }
            }
            if (!isDraftFound) {
                try {
                    csr = NgnAppInfo.getContext().getContentResolver()
                            .query(SmartChatContract.MmsContract.uri, null, "number = ? AND status = ?",
                                    new String[] { "" + sanitisedPhoneNumber, "9" },
                                    null);
                    if (csr != null && csr.getCount() > 0) {
                        // mms drafts are present
                        DebugLog.logDebug("SmartChat:NgnDatabaseService", "deleteDraftEvent from mms table for contact.");
                        csr.moveToNext();
                        eventId = csr.getInt(csr.getColumnIndex("_id"));
                        eventTypeNew = 3;
                    }
                } catch (Exception e) {
                    DebugLog.logError("SmartChat:NgnDatabaseService", e.toString());
                } finally {
                    if (csr != null) {
                        csr.close();
                    }
                }
            }
        } else {
            // group draft
            try {
                csr = NgnAppInfo.getContext().getContentResolver()
                        .query(SmartChatContract.SmsContract.uri, null, "group_id = ? AND status = ? ",
                                new String[] { "" + groupId, "7" }, null);
                if (csr != null && csr.getCount() > 0) {
                    // sms drafts are present
                    DebugLog.logDebug("SmartChat:NgnDatabaseService", "deleteDraftEvent for group in sms table.");
                    isDraftFound = true;
                    csr.moveToNext();
                    eventId = csr.getInt(csr.getColumnIndex("_id"));
                    eventTypeNew = 10;
                }
            } catch (Exception e) {
                DebugLog.logError("SmartChat:NgnDatabaseService", e.toString());
            } finally {
                if (csr != null) {
                    csr.close();
                }
            }
            if (!isDraftFound) {
                try {
                    csr = NgnAppInfo.getContext().getContentResolver()
                            .query(SmartChatContract.MmsContract.uri, null, "group_id = ? AND status = ? ",
                                    new String[] { "" + groupId, "9" }, null);
                    if (csr != null && csr.getCount() > 0) {
                        // mms drafts are present.
                        DebugLog.logDebug("SmartChat:NgnDatabaseService", "deleteDraftEvent for group in mms table.");
                        csr.moveToNext();
                        eventId = csr.getInt(csr.getColumnIndex("_id"));
                        eventTypeNew = 3;
                    }
                } catch (Exception e) {
                    DebugLog.logError("SmartChat:NgnDatabaseService", e.toString());
                } finally {
                    if (csr != null) {
                        csr.close();
                    }
                }
            }
        }
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "deleteDraftEvent eventId : " + eventId);
        // eventId starts at -1 and is set only by a matched draft row, so no delete runs when
        // nothing was found. For a group, the ConversationEvent that deleteGroupEventFromDB
        // returns is discarded and the result is fixed at 1.
        if (eventId >= 0) {
            if (groupId <= 0) {
                DebugLog.logDebug("SmartChat:NgnDatabaseService", "deleteDraftEvent from DB for contact");
                deletedCount = ProviderUtil.deleteEventFromDB(NgnAppInfo.getContext(), contactId, sanitisedPhoneNumber, eventId,
                        eventTypeNew, false);
            } else {
                DebugLog.logDebug("SmartChat:NgnDatabaseService", "deleteDraftEvent from DB for group");
                ProviderUtil.deleteGroupEventFromDB(NgnAppInfo.getContext(), groupId, eventId, eventTypeNew);
                deletedCount = 1;
            }
        }
        return deletedCount;
    }

    /**
     * Returns the id of an existing group whose members are exactly the recipients, or -1. It
     * collects every distinct group_id from the member table, then loads each group's numbers and
     * accepts the group when the sizes match and it contains every recipient; equal size plus
     * containsAll means the two sets are equal. Example: recipients {A, B} match a group {A, B}
     * but not {A, B, C}. The first hit in HashSet order wins, so with two identical groups either
     * may be returned.
     */
    @Override
    public final int countNumbers(Context context, LinkedHashSet<NgnPhoneNumber> recipientSet) {
        int groupId = -1;
        Cursor groupCursor = null;

        DebugLog.logInfo("SmartChat:NgnDatabaseService", "getGroupIdWithSameMembers");
        // Duplicate recipients collapse into one entry. An empty recipient set never matches,
        // because a group is compared only when it has member rows.
        Set<String> tempMemberList = new HashSet<String>();
        Iterator<NgnPhoneNumber> it = recipientSet.iterator();
        while (it.hasNext()) {
            NgnPhoneNumber member = it.next();
            DebugLog.logInfo("SmartChat:NgnDatabaseService", "recepient member : " + member.getNumber());
            tempMemberList.add(member.getNumber());
        }
        Set<Integer> groupIdSet = new HashSet<Integer>();
        boolean areMembersMatching = false;
        try {
            // Only the group_id column is read. A group_id that appears on several member rows is
            // kept once by the HashSet.
            groupCursor = context.getContentResolver()
                    .query(SmartChatContract.GroupMembersContract.uri, new String[] { "group_id" }, null, null, null);
            DebugLog.logInfo("SmartChat:NgnDatabaseService", "groupMemberIDCursor.getCount() : " + groupCursor.getCount());
            if (groupCursor != null && groupCursor.getCount() > 0) {
                while (groupCursor.moveToNext()) {
                    int gpId = groupCursor.getInt(groupCursor.getColumnIndex("group_id"));
                    DebugLog.logInfo("SmartChat:NgnDatabaseService", "memberGroupId : " + gpId);
                    groupIdSet.add(gpId);
                }
                DebugLog.logInfo("SmartChat:NgnDatabaseService", "groupIdSet Size : " + groupIdSet.size());
            }
        } catch (Exception e) {
            DebugLog.logError("SmartChat:NgnDatabaseService", e.toString());
        } finally {
            if (groupCursor != null) {
                groupCursor.close();
            }
        }
        if (groupIdSet.size() > 0) {
            Iterator<Integer> gpIdItr = groupIdSet.iterator();
            while (gpIdItr.hasNext()) {
                int gpId = gpIdItr.next();
                Cursor groupMemberCursor = null;
                try {
                    groupMemberCursor = context.getContentResolver()
                            .query(SmartChatContract.GroupMembersContract.uri,
                                    new String[] { "number" }, "group_id = ?", new String[] { "" + gpId }, null);

                    DebugLog.logInfo("SmartChat:NgnDatabaseService",
                            "groupMemberCursor.getCount() : " + groupMemberCursor.getCount() + " for Group Id : " + gpId);
                    if (groupMemberCursor != null && groupMemberCursor.getCount() > 0) {
                        Set<String> numberList = new HashSet<String>();
                        while (groupMemberCursor.moveToNext()) {
                            String number = groupMemberCursor.getString(groupMemberCursor.getColumnIndex("number"));
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "member : " + number);
                            // Both stored members and recipients go through
                            // NgnPhoneNumber.getNumber, so the two sides compare in the same form.
                            numberList.add(new NgnPhoneNumber(number).getNumber());
                        }

                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "numberList.size() : " + numberList.size());
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "tempMemberList.getCount() : " + tempMemberList.size());
                        if (numberList.size() == tempMemberList.size()) {
                            // group members list are of same size ..... Now
                            // check members match or not...
                            areMembersMatching = numberList.containsAll(tempMemberList);
                            DebugLog.logInfo("SmartChat:NgnDatabaseService", "areMembersMatching : " + areMembersMatching);
                            if (areMembersMatching) {
                                DebugLog.logInfo("SmartChat:NgnDatabaseService", "member matching found for group Id : " + gpId);
                                groupId = gpId;
                                // break leaves the group loop, and the finally block still closes
                                // this group's cursor.
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError("SmartChat:NgnDatabaseService", e.toString());
                } finally {
                    if (groupMemberCursor != null) {
                        groupMemberCursor.close();
                    }
                }
            }
        }
        DebugLog.logInfo("SmartChat:NgnDatabaseService", "groupId : " + groupId);
        return groupId;

    }

    /**
     * Creates a group from userDetails through ProviderUtil.createGroup and returns that call's
     * result unchanged. Nothing is queued, so the work runs on the caller's thread.
     */
    @Override
    public final int indexOf(ContactEntry userDetails) {
        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter createGroup");
        return ProviderUtil.createGroup(NgnAppInfo.getContext(), userDetails);
    }

    /**
     * Builds the draft detail for a group, or returns null if the group has none. The MMS table
     * (status 9) is checked before the SMS table (status 7), so an MMS draft wins when both exist.
     * ContactDetails fields are reused as carriers: threadId holds the row _id, photoId the locked
     * column, givenName the text, familyName the MMS subject, organization the number, note the
     * attachment type and photoUri the parsed attachment URI. rawContactCount is fixed at 3 and
     * addressCount at 1.
     */
    @Override
    public final ContactDetails getCall(int groupId) {

        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Enter getDraftConversationDetailForGroup groupId: " + groupId);

        ContactDetails contactDetails = null;

        Cursor cursor = null;
        /*
         * Check whether we got any draft message for this group in Mms
         */
        try {
            cursor = NgnAppInfo.getContext().getContentResolver()
                    .query(SmartChatContract.MmsContract.uri, null, "group_id = ? AND status = ? ",
                            new String[] { "" + groupId, "9" }, null);
            if (cursor != null && cursor.getCount() > 0) {
                DebugLog.logDebug("SmartChat:NgnDatabaseService", "getDraftConversationDetailForGroup drafts from mms table");
                contactDetails = new ContactDetails();
                cursor.moveToNext();
                int mmsId = cursor.getInt(cursor.getColumnIndex("_id"));
                DebugLog.logDebug("SmartChat:NgnDatabaseService", "mmsId : " + mmsId);
                contactDetails.threadId = mmsId;
                contactDetails.createdAt = cursor.getLong(cursor.getColumnIndex("timestamp"));
                contactDetails.rawContactCount = 3;
                contactDetails.addressCount = 1;
                contactDetails.photoId = cursor.getInt(cursor.getColumnIndex("locked"));
                contactDetails.messageType = 3;

                contactDetails.note = cursor.getString(cursor.getColumnIndex("attachment_ct"));
                String attachmentUrl = cursor.getString(cursor.getColumnIndex("attachment_uri"));
                if (attachmentUrl != null) {
                    contactDetails.photoUri = Uri.parse(attachmentUrl);
                }

                contactDetails.givenName = cursor.getString(cursor.getColumnIndex("mms_text"));
                contactDetails.familyName = cursor.getString(cursor.getColumnIndex("mms_sub"));

                contactDetails.organization = cursor.getString(cursor.getColumnIndex("number"));
            }
        } catch (Exception e) {
            DebugLog.logError("SmartChat:NgnDatabaseService", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Returning from the finally block hands back the MMS result after the cursor is
            // closed. With no MMS draft, contactDetails is still null and the SMS search runs.
            if (contactDetails != null) {
                return contactDetails;
            }
        }
        /*
         * Check whether we got any draft message for this group in Sms
         */
        try {
            cursor = NgnAppInfo.getContext().getContentResolver()
                    .query(SmartChatContract.SmsContract.uri, null, "group_id = ? AND status = ? ",
                            new String[] { "" + groupId, "7" }, null);
            if (cursor != null && cursor.getCount() > 0) {
                DebugLog.logDebug("SmartChat:NgnDatabaseService", "getDraftConversationDetailForGroup drafts from sms table");
                contactDetails = new ContactDetails();
                cursor.moveToNext();
                int smsId = cursor.getInt(cursor.getColumnIndex("_id"));
                DebugLog.logDebug("SmartChat:NgnDatabaseService", "smsId : " + smsId);
                contactDetails.threadId = smsId;
                contactDetails.createdAt = cursor.getLong(cursor.getColumnIndex("timestamp"));
                contactDetails.rawContactCount = 3;
                contactDetails.addressCount = 1;
                contactDetails.photoId = cursor.getInt(cursor.getColumnIndex("locked"));
                int path = cursor.getInt(cursor.getColumnIndex("sms_path"));
                // sms_path 2 maps to message type 10 and any other path to 1, the same split used
                // for SMS events elsewhere in this class.
                if (path == 2)
                    contactDetails.messageType = 10;
                else
                    contactDetails.messageType = 1;
                contactDetails.givenName = cursor.getString(cursor.getColumnIndex("sms_text"));
                contactDetails.organization = cursor.getString(cursor.getColumnIndex("number"));
            }
        } catch (Exception e) {
            DebugLog.logError("SmartChat:NgnDatabaseService", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (contactDetails != null) {
                return contactDetails;
            }
        }

        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Exit getDraftConversationDetailForGroup");
        return contactDetails;

    }

    /**
     * Same draft lookup for a single number: MMS first, then SMS, and null if the number is
     * missing or has no draft. contactId is only logged. Here emailCount carries the row's status
     * column, and photoId is not filled. organization holds the normalized number for an MMS draft
     * but the stored number for an SMS draft.
     */
    @Override
    public final ContactDetails getCallFor(int contactId, NgnPhoneNumber num) {
        int eventId = 0;
        ContactDetails contactDetails = null;

        Cursor csr = null;

        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Enter getDraftConversationDetail contactId: " + contactId);
        DebugLog.logDebug("SmartChat:NgnDatabaseService",
                "getDraftConversationDetail number: " + (num != null ? num.getNumber() : "null"));

        String sanitisedPhoneNumber = (num != null && num.getNumber() != null) ? num.getNumber() : null;

        if (sanitisedPhoneNumber == null) {
            DebugLog.logInfo("SmartChat:NgnDatabaseService", "getDraftConversationDetail number is null");
            return contactDetails;
        }

        // Normalized the same way as in the draft delete, so both methods match the same stored
        // rows.
        sanitisedPhoneNumber = ProviderUtil.normalizePhoneNumber(sanitisedPhoneNumber);
        final NgnPhoneNumber ngnDbNumber = new NgnPhoneNumber(sanitisedPhoneNumber); 
        sanitisedPhoneNumber = ngnDbNumber.getNumber();
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "userNumber : " + sanitisedPhoneNumber);

        /*
         * Check whether we got any draft message for this contact in Mms
         */
        try {
            csr = NgnAppInfo.getContext().getContentResolver()
                    .query(SmartChatContract.MmsContract.uri, null, "number = ? AND status = ?",
                            new String[] { "" + sanitisedPhoneNumber, "9" }, null);
            DebugLog.logDebug("SmartChat:NgnDatabaseService", "mmsCursor.getCount() : " + csr.getCount());
            if (csr != null && csr.getCount() > 0) {
                contactDetails = new ContactDetails();
                csr.moveToNext();
                eventId = csr.getInt(csr.getColumnIndex("_id"));
                contactDetails.threadId = eventId;
                contactDetails.emailCount = csr.getInt(csr.getColumnIndex("status"));
                contactDetails.rawContactCount = 3;
                contactDetails.note = csr.getString(csr.getColumnIndex("attachment_ct"));

                String attUrl = csr.getString(csr.getColumnIndex("attachment_uri"));
                contactDetails.organization = sanitisedPhoneNumber;
                contactDetails.createdAt = csr.getLong(csr.getColumnIndex("timestamp"));
                contactDetails.messageType = 3;
                contactDetails.addressCount = 1;
                if (attUrl != null) {
                    contactDetails.photoUri = Uri.parse(attUrl);
                }
                contactDetails.givenName = csr.getString(csr.getColumnIndex("mms_text"));
                contactDetails.familyName = csr.getString(csr.getColumnIndex("mms_sub"));
                DebugLog.logVerbose("SmartChat:NgnDatabaseService",
                        "getDraftConversationDetail mmsSubject: " + contactDetails.familyName + " mmsText : " + contactDetails.givenName);
            }
        } catch (Exception e) {
            DebugLog.logError("SmartChat:NgnDatabaseService", e.toString());
        } finally {
            if (csr != null) {
                csr.close();
            }
            if (contactDetails != null) {
                return contactDetails;
            }
        }

        /*
         * Check whether we got any draft message for this contact in Sms
         */
        try {
            csr = NgnAppInfo.getContext().getContentResolver()
                    .query(SmartChatContract.SmsContract.uri, null, "number = ? AND status = ?",
                            new String[] { "" + sanitisedPhoneNumber, "7" }, null);
            DebugLog.logDebug("SmartChat:NgnDatabaseService", "smsCursor.getCount() : " + csr.getCount());
            if (csr != null && csr.getCount() > 0) {
                contactDetails = new ContactDetails();
                csr.moveToNext();
                eventId = csr.getInt(csr.getColumnIndex("_id"));
                contactDetails.threadId = eventId;
                contactDetails.emailCount = csr.getInt(csr.getColumnIndex("status"));
                contactDetails.rawContactCount = 3;
                contactDetails.givenName = csr.getString(csr.getColumnIndex("sms_text"));
                int path = csr.getInt(csr.getColumnIndex("sms_path"));
                if (path == 2)
                    contactDetails.messageType = 10;
                else
                    contactDetails.messageType = 1;
                contactDetails.addressCount = 1;
                contactDetails.givenName = csr.getString(csr.getColumnIndex("sms_text"));
                contactDetails.organization = csr.getString(csr.getColumnIndex("number"));
                contactDetails.createdAt = csr.getLong(csr.getColumnIndex("timestamp"));
            }
        } catch (Exception e) {
            DebugLog.logError("SmartChat:NgnDatabaseService", e.toString());
        } finally {
            if (csr != null) {
                csr.close();
            }
            if (contactDetails != null) {
                return contactDetails;
            }
        }
        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Exit getDraftConversationDetail");
        return contactDetails;
    }

    /**
     * Returns a summary of the newest one-to-one chat row for toNumber (group_id -1, sorted by
     * timestamp descending), or null if there is none. status is fixed at 4 and unreadCount at 1.
     * eventKind takes chat_type, title takes chat_text and messageCount takes the locked column.
     * attachmentCount carries the real unread count.
     */
    @Override
    public final ConversationEvent getSession(String toNumber) {

        int mCurUnread = 0;
        // get the last chat event from database.
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Enter getLastChatEventForNumber number : " + toNumber);
        Cursor cursor = null;
        ConversationEvent conEvent = null;
        try {
            cursor = NgnAppInfo.getContext().getContentResolver()
                    .query(SmartChatContract.ChatContract.uri, null, "number = ? AND group_id = ?",
                            new String[] { toNumber, "-1" }, "timestamp DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                conEvent = new ConversationEvent();
                conEvent.priority = 0;
                conEvent.status = 4;
                conEvent.eventKind = cursor.getInt(cursor.getColumnIndex("chat_type"));
                conEvent.unreadCount = 1;
                conEvent.title = cursor.getString(cursor.getColumnIndex("chat_text"));
                conEvent.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                conEvent.messageCount = cursor.getInt(cursor.getColumnIndex("locked"));
                // A read value of 1 gives 0 unread, and any other value counts as 1. This is only
                // the fallback for when the count query returns no row.
                if (cursor.getInt(cursor.getColumnIndex("read")) == 1) {
                    mCurUnread = 0;
                } else {
                    mCurUnread = 1;
                }

                // try getting unread count from unread count table.
                Cursor unreadCountCursor = null;
                try {
                    unreadCountCursor = NgnAppInfo.getContext().getContentResolver()
                            .query(SmartChatContract.chatUnreadCountUri, null, null, new String[] { toNumber }, null);
                    if (unreadCountCursor != null) {
                        if (unreadCountCursor.getCount() > 0) {
                            unreadCountCursor.moveToFirst();
                            mCurUnread = unreadCountCursor
                                    .getInt(unreadCountCursor.getColumnIndex("unread_count"));
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError("SmartChat:NgnDatabaseService", e.toString());
                } finally {
                    if (unreadCountCursor != null) {
                        unreadCountCursor.close();
                    }
                }
                conEvent.attachmentCount = mCurUnread;
            }
        } catch (Exception e) {
            DebugLog.logError("SmartChat:NgnDatabaseService", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Exit getLastChatEventForNumber unreadCount : " + mCurUnread);
        return conEvent;
    }

    /**
     * With the KEY_WIFI_CALLING setting off (default false), the call is inserted at once on the
     * caller's thread. With it on, the call is placed under "wifi_call" and queued as message 135,
     * so the insert runs on the background thread after any work already queued.
     */
    @Override
    public final void addCall(NgnEventCall call) {
        if (!Engine.initMediaStack().getConfigurationService().getBoolean(ConfigKeys.KEY_WIFI_CALLING, false)) {
            ProviderUtil.insertCallEvent(NgnAppInfo.getContext(), call, call.number);
        } else {
            Message message = null;
            message = handler.obtainMessage(135);
            Bundle bundle = new Bundle();
            bundle.putParcelable("wifi_call", call);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    /**
     * Same split as addCall, using message 118 and key "voice_chat". The direct insert passes
     * false to insertVoiceChat, and the queued one passes true.
     */
    @Override
    public final void addVoiceChat(NgnEventVoiceChat chat) {
        if (!Engine.initMediaStack().getConfigurationService().getBoolean(ConfigKeys.KEY_WIFI_CALLING, false)) {
            ProviderUtil.insertVoiceChat(NgnAppInfo.getContext(), chat, false);
        } else {
            Message message = null;
            message = handler.obtainMessage(118);
            Bundle bundle = new Bundle();
            bundle.putParcelable("voice_chat", chat);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    /**
     * Packs the map under "update" and queues message 103. It returns before anything is written.
     */
    @Override
    public final void updateSmsEvents(HashMap<Integer, NgnEventSMS> smsList) {
        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter updateDBForSmsUpdate ");
        Message message = null;
        Bundle bundle = prepareSmsBundle(smsList, "update");
        message = handler.obtainMessage(103);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Queues the add, delete and read lists as message 102. updateCalls does the same work
     * synchronously.
     */
    @Override
    public final void loadCalls(HashMap<Integer, NgnEventCall> calls2add, HashMap<Integer, NgnEventCall> calls2delete,
            ArrayList<NgnEventCall> calls2SetRead) {
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Enter updateDBForCallUpdate");
        Message message = null;
        Bundle bundle = prepareCallUpdateBundle(calls2add, calls2delete, calls2SetRead);
        message = handler.obtainMessage(102);
        message.setData(bundle);
        handler.sendMessage(message);
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Exit updateDBForCallUpdate");
    }

    /**
     * Writes the group's member set synchronously through updateGroupMembers on the caller's
     * thread.
     */
    @Override
    public final void processNumbers(HashSet<NgnPhoneNumber> members, int groupId) {
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Enter updateGroupMembers groupId: " + groupId + " Add:" + true);
        ProviderUtil.updateGroupMembers(NgnAppInfo.getContext(), members, groupId);
    }

    /**
     * Creates and starts a background-priority HandlerThread, then binds the shared static handler
     * to its looper; the thread's name is the log tag. Each call makes a new thread and replaces
     * both fields, and stop() then quits only the newest looper. Always returns true.
     */
    @Override
    public final boolean start() {
        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter start");
        HandlerThread handlerThread = new HandlerThread("SmartChat:NgnDatabaseService", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        this.looper = handlerThread.getLooper();
        handler = new MessageHandler(this.looper);
        return true;
    }

    /**
     * Long-chat version of getSession. status is 7, and priority is first set to 0, then replaced
     * by the attachment type AttachmentInfo derives from content_type.
     */
    @Override
    public final ConversationEvent getSessionById(String toNumber) {
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Enter getLastLongChatEventForNumber number : " + toNumber);
        Cursor cursor = null;
        ConversationEvent conEvent = null;
        int mCurUnread = 0;
        try {
            cursor = NgnAppInfo.getContext().getContentResolver()
                    .query(SmartChatContract.LongChatContract.uri, null, "number = ? AND group_id = ? ",
                            new String[] { toNumber, "-1" }, "timestamp DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                conEvent = new ConversationEvent();
                conEvent.priority = 0;
                conEvent.status = 7;
                conEvent.eventKind = cursor.getInt(cursor.getColumnIndex("chat_type"));
                conEvent.unreadCount = 1;
                conEvent.title = cursor.getString(cursor.getColumnIndex("chat_text"));
                conEvent.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                conEvent.priority = AttachmentInfo.getAttachmentType(
                        cursor.getString(cursor.getColumnIndex("content_type")));
                conEvent.messageCount = cursor.getInt(cursor.getColumnIndex("locked"));
                if (cursor.getInt(cursor.getColumnIndex("read")) == 1) {
                    mCurUnread = 0;
                } else {
                    mCurUnread = 1;
                }

                Cursor unreadCountCursor = null;
                try {
                    unreadCountCursor = NgnAppInfo.getContext().getContentResolver()
                            .query(SmartChatContract.longChatUnreadCountUri, null, null, new String[] { toNumber }, null);
                    if (unreadCountCursor != null) {
                        if (unreadCountCursor.getCount() > 0) {
                            unreadCountCursor.moveToFirst();
                            mCurUnread = unreadCountCursor
                                    .getInt(unreadCountCursor.getColumnIndex("unread_count"));
                        }
                    }
                } catch (Exception e) {
                    // Rethrown to the outer catch, which logs it. The event is still returned, but
                    // attachmentCount is not set and keeps whatever ConversationEvent starts with.
                    throw e;
                } finally {
                    if (unreadCountCursor != null) {
                        unreadCountCursor.close();
                    }
                }
                conEvent.attachmentCount = mCurUnread;
            }
        } catch (Exception e) {
            DebugLog.logError("SmartChat:NgnDatabaseService", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Exit getLastLongChatEventForNumber unreadCount : " + mCurUnread);
        return conEvent;
    }

    /**
     * Same "update" packing as updateSmsEvents, but queued as 131, so the handler runs the read
     * path that totals counts per number.
     */
    @Override
    public final void updateSmsReadStatus(HashMap<Integer, NgnEventSMS> smsList) {
        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter updateDBForSmsReadUpdate ");
        Message message = null;
        Bundle bundle = prepareSmsBundle(smsList, "update");
        message = handler.obtainMessage(131);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /** Queues message 125: the number's (or contact's) messages read, in the store and in the list's cache. */
    public final void markAllAsRead(String number, int contactId) {
        // The handler reads back these two keys by the same names. A null number is stored and
        // delivered as null.
        Message message = handler.obtainMessage(125);
        Bundle bundle = new Bundle();
        bundle.putString("number", number);
        bundle.putInt("contactId", contactId);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /** Queues message 129: the group's messages read, in the store and in the list's cache. */
    public final void markGroupAsRead(int groupId) {
        // A missing groupId would read as 0 on the handler side, but here it is always set from
        // the argument.
        Message message = handler.obtainMessage(129);
        Bundle bundle = new Bundle();
        bundle.putInt("groupId", groupId);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Runs the call batch at once on the caller's thread instead of queueing message 102, so it
     * does not need start() to have created the handler. It can run at the same time as queued
     * handler work. The null check always passes, since prepareCallUpdateBundle returns a new
     * Bundle.
     */
    @Override
    public final void updateCalls(HashMap<Integer, NgnEventCall> calls2add,
            HashMap<Integer, NgnEventCall> calls2delete, ArrayList<NgnEventCall> calls2SetRead) {
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Enter updateDBForCallUpdateOnReboot");
        Bundle bundle = prepareCallUpdateBundle(calls2add, calls2delete, calls2SetRead);
        if (bundle != null)
            handleCallUpdateUsingBundle(bundle);
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Exit updateDBForCallUpdateOnReboot");
    }

    /**
     * Quits the looper, which drops pending messages and makes later sendMessage calls return
     * false. The static handler keeps pointing at the quit looper, so the queueing methods do not
     * throw, but their work is lost until start() runs again.
     */
    @Override
    public final boolean stop() {
        if (looper != null) {
            looper.quit();
            looper = null;
        }
        return true;
    }

    /**
     * SMS version of getSession. Unlike the chat and MMS lookups, it has no group_id filter, so
     * the newest SMS for the number is taken whatever its group_id. status is 10 for sms_path 2
     * and 1 otherwise, and eventKind comes from sms_type.
     */
    @Override
    public final ConversationEvent getSessionByKey(String toNumber) {
        int unreadCount = 0;
        // get the last sms event from the database.
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Enter getLastSmsEventForNumber number : " + toNumber);
        Cursor cursor = null;
        ConversationEvent event = null;
        try {
            cursor = NgnAppInfo.getContext().getContentResolver()
                    .query(SmartChatContract.SmsContract.uri, null, "number = ? ", new String[] { toNumber },
                            "timestamp DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                event = new ConversationEvent();
                event.priority = 0;
                event.priority = 0;
                event.eventKind = cursor.getInt(cursor.getColumnIndex("sms_type"));
                event.unreadCount = 1;
                event.title = cursor.getString(cursor.getColumnIndex("sms_text"));
                event.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                event.messageCount = cursor.getInt(cursor.getColumnIndex("locked"));
                if (cursor.getInt(cursor.getColumnIndex("read")) == 1) {
                    unreadCount = 0;
                } else {
                    unreadCount = 1;
                }

                int path = cursor.getInt(cursor.getColumnIndex("sms_path"));
                if (path == 2)
                    event.status = 10;
                else
                    event.status = 1;

                Cursor unreadCountCursor = null;
                try {
                    unreadCountCursor = NgnAppInfo.getContext().getContentResolver()
                            .query(SmartChatContract.smsUnreadCountUri, null, null, new String[] { toNumber }, null);
                    if (unreadCountCursor != null) {
                        if (unreadCountCursor.getCount() > 0) {
                            unreadCountCursor.moveToFirst();
                            unreadCount = unreadCountCursor
                                    .getInt(unreadCountCursor.getColumnIndex("unread_count"));
                        }
                    }
                } catch (Exception e) {
                    // As in getSessionById, a failure here skips setting attachmentCount on the
                    // event that is returned.
                    throw e;
                } finally {
                    if (unreadCountCursor != null) {
                        unreadCountCursor.close();
                    }
                }
                event.attachmentCount = unreadCount;
            }
        } catch (Exception e) {
            DebugLog.logError("SmartChat:NgnDatabaseService", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Exit getLastSmsEventForNumber unreadCount : " + unreadCount);
        return event;
    }

    /**
     * Packs the map under "add" and queues 104, where each id is inserted, updated or skipped
     * depending on what the store already holds.
     */
    @Override
    public final void addSmsEvents(HashMap<Integer, NgnEventSMS> smsList) {
        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter updateDBForSmsAdd ");
        Message message = null;
        Bundle bundle = prepareSmsBundle(smsList, "add");
        message = handler.obtainMessage(104);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * MMS version of getSession: status 3 and eventKind from mms_type. The title is the subject
     * joined directly to the text with no separator, so subject "Hi" and text "there" give
     * "Hithere"; an empty or null subject leaves the text alone. priority is set from
     * attachment_ct only when that column is not null.
     */
    @Override
    public final ConversationEvent getSessionByTag(String toNumber) {
        int unreadCount = 0;
        // get the last mms event from the database.
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Enter getLastMmsEventForNumber number : " + toNumber);
        Cursor cursor = null;
        ConversationEvent event = null;
        try {
            cursor = NgnAppInfo.getContext().getContentResolver()
                    .query(SmartChatContract.MmsContract.uri, null, "number = ? AND group_id = ?",
                            new String[] { toNumber, "-1" }, "timestamp DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                event = new ConversationEvent();
                event.status = 3;
                event.eventKind = cursor.getInt(cursor.getColumnIndex("mms_type"));
                event.unreadCount = 1;
                String subject = cursor.getString(cursor.getColumnIndex("mms_sub"));
                String text = cursor.getString(cursor.getColumnIndex("mms_text"));

                if (subject != null && !subject.isEmpty())
                    text = subject + text;
                event.title = text;
                event.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                event.messageCount = cursor.getInt(cursor.getColumnIndex("locked"));
                String attType = cursor.getString(cursor.getColumnIndex("attachment_ct"));
                if (attType != null)
                    event.priority = AttachmentInfo.getAttachmentType(attType);

                Cursor unreadCountCursor = null;
                try {
                    unreadCountCursor = NgnAppInfo.getContext().getContentResolver()
                            .query(SmartChatContract.mmsUnreadCountUri, null, null, new String[] { toNumber }, null);
                    if (unreadCountCursor != null) {
                        if (unreadCountCursor.getCount() > 0) {
                            unreadCountCursor.moveToFirst();
                            unreadCount = unreadCountCursor
                                    .getInt(unreadCountCursor.getColumnIndex("unread_count"));
                        } else {
                            // No read flag is consulted for MMS. Without a count row, or with no
                            // cursor, the unread count is 0.
                            unreadCount = 0;
                        }
                    } else {
                        unreadCount = 0;
                    }
                } catch (Exception e) {
                    throw e;
                } finally {
                    if (unreadCountCursor != null) {
                        unreadCountCursor.close();
                    }
                }
                event.attachmentCount = unreadCount;
            }
        } catch (Exception e) {
            DebugLog.logError("SmartChat:NgnDatabaseService", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Exit getLastMmsEventForNumber unreadCount : " + unreadCount);
        return event;
    }

    /**
     * Packs the map under "delete" and queues 105. Each key must be the native id, because the
     * handler maps it with getSmartChatEventId.
     */
    @Override
    public final void deleteSmsEvents(HashMap<Integer, NgnEventSMS> smsList) {
        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter updateDBForSmsDelete");
        Message message = null;
        Bundle bundle = prepareSmsBundle(smsList, "delete");
        message = handler.obtainMessage(105);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Nested map with the id as the outer key and the phone number as the inner key.
     * prepareMmsBundle turns it into Bundles for message 106.
     */
    @Override
    public final void updateMmsEvents(HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> mmsList) {
        Message message = null;
        Bundle bundle = prepareMmsBundle(mmsList);
        message = handler.obtainMessage(106);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Builds its bundle inline rather than through prepareMmsBundle: the single key "update" holds
     * one entry per id, with no phone-number level, which is the shape case 132 reads. A null or
     * empty map still queues a message, and its empty inner Bundle leads to no writes.
     */
    @Override
    public final void updateMmsReadStatus(HashMap<Integer, NgnEventMms> mmsList) {
        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter updateDBForSmsReadUpdate ");
        Message message = null;
        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter prepareMmsUpdateReadBundle ");
        Bundle bundle = new Bundle();
        Bundle bundleToBePassed = new Bundle();
        if (mmsList != null && mmsList.size() > 0) {
            Set<Integer> keys = mmsList.keySet();
            for (Integer key : keys) {
                NgnEventMms evtMms = mmsList.get(key);
                bundle.putParcelable("" + key, evtMms);
            }
        }
        bundleToBePassed.putBundle("update", bundle);
        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Exit prepareMmsUpdateReadBundle ");
        message = handler.obtainMessage(132);
        message.setData(bundleToBePassed);
        handler.sendMessage(message);
    }

    /**
     * Same nesting as updateMmsEvents, queued as 107, whose inserts run without an existence
     * check.
     */
    @Override
    public final void addMmsEvents(HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> mmsList) {
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Enter updateDBForMmsAdd");
        Message message = null;
        Bundle bundle = prepareMmsBundle(mmsList);
        message = handler.obtainMessage(107);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Outer keys must be native ids in decimal form, because case 108 parses them with
     * Integer.parseInt and maps them through getSmartChatEventId.
     */
    @Override
    public final void deleteMmsEvents(HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> mmsList) {
        Message message = null;
        Bundle bundle = prepareMmsBundle(mmsList);
        message = handler.obtainMessage(108);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Wraps the map as {operation: {"<id>": sms, ...}}. A null or empty map still yields the outer
     * key with an empty inner Bundle. Example: {42: sms} with "add" gives {"add": {"42": sms}},
     * which case 104 parses back to 42.
     */
    private static Bundle prepareSmsBundle(HashMap<Integer, NgnEventSMS> smsList, String operation) {
        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter prepareSmsBundle ");
        Bundle contentBundle = new Bundle();
        Bundle mainBundle = new Bundle();
        if (smsList != null && smsList.size() > 0) {
            Set<Integer> keys = smsList.keySet();
            for (Integer key : keys) {
                NgnEventSMS sms = smsList.get(key);
                contentBundle.putParcelable("" + key, sms);
            }
        }
        mainBundle.putBundle(operation, contentBundle);
        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Exit prepareSmsBundle ");
        return mainBundle;

    }

    /**
     * Static worker shared by case 102 and updateCalls, so it runs on whichever thread calls it.
     * Keys "add" and "delete" hold id-keyed calls, and any other key is taken as calls to mark
     * read; prepareCallUpdateBundle uses "update" for that. Adds, deletes and reads run in that
     * order.
     */
    private static void handleCallUpdateUsingBundle(Bundle bundle) {
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Enter handleCallUpdateUsingBundle");
        HashMap<Integer, NgnEventCall> mCallsToBeAdded = new HashMap<Integer, NgnEventCall>();
        HashMap<Integer, NgnEventCall> mCallsToBeDeleted = new HashMap<Integer, NgnEventCall>();
        ArrayList<NgnEventCall> mCallsToBeRead = new ArrayList<NgnEventCall>();

        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            if (key.equals("add")) {
                Bundle callAddBundle = bundle.getBundle(key);
                Set<String> callKeys = callAddBundle.keySet();
                for (String callLogId : callKeys) {
                    NgnEventCall call = (NgnEventCall) callAddBundle.getParcelable(callLogId);
                    mCallsToBeAdded.put(Integer.valueOf(callLogId), call);
                }
            } else if (key.equals("delete")) {
                Bundle callDeleteBundle = bundle.getBundle(key);
                Set<String> callKeys = callDeleteBundle.keySet();
                for (String callLogId : callKeys) {
                    NgnEventCall call = (NgnEventCall) callDeleteBundle.getParcelable(callLogId);
                    mCallsToBeDeleted.put(Integer.valueOf(callLogId), call);
                }
            } else {
                // any other key holds the calls to be set as read
                Bundle callUpdateBundle = bundle.getBundle(key);
                Set<String> callKeys = callUpdateBundle.keySet();
                for (String callLogId : callKeys) {
                    NgnEventCall call = (NgnEventCall) callUpdateBundle.getParcelable(callLogId);
                    mCallsToBeRead.add(call);
                }
            }
        }

        if (mCallsToBeAdded != null && mCallsToBeAdded.size() > 0) {
            Set<Integer> mkeys = mCallsToBeAdded.keySet();
            for (Integer callId : mkeys) {
                NgnEventCall mNgnEventCall = (NgnEventCall) mCallsToBeAdded.get(callId);
                DebugLog.logVerbose("SmartChat:NgnDatabaseService", "Call event added for number : " + mNgnEventCall.number);

                // When NativeService.callLogIds holds any entries, no call in the batch is
                // inserted: a call whose callId is in the set is only removed from it, and other
                // calls are passed over. Only with a null or empty set is a call inserted, and
                // then only when callPath is 1; other paths are logged and skipped.
                if (NativeService.callLogIds != null && NativeService.callLogIds.size() > 0) {
                    // The set is shared with NativeService, so contains and remove run under its
                    // lock.
                    synchronized (NativeService.callLogIds) {
                        if (NativeService.callLogIds.contains(mNgnEventCall.callId)) {
                            DebugLog.logInfo("SmartChat:NgnDatabaseService",
                                    "mNgnEventCall.callId " + mNgnEventCall.callId + " found in local cache, removing it");
                            NativeService.callLogIds.remove(mNgnEventCall.callId);
                            DebugLog.logDebug("SmartChat:NgnDatabaseService",
                                    "NativeService.mCallLogUri.size() : " + NativeService.callLogIds.size());
                        }
                    }
                } else {
                    if (mNgnEventCall.callPath == 1) {
                        ProviderUtil.insertCallEvent(NgnAppInfo.getContext(), mNgnEventCall, mNgnEventCall.number);
                    } else {
                        DebugLog.logVerbose("SmartChat:NgnDatabaseService", "Call Path is not Cellular which is already inserted");
                    }
                }
            }
        }

        if (mCallsToBeDeleted != null && mCallsToBeDeleted.size() > 0) {
            Set<Integer> mkeys = mCallsToBeDeleted.keySet();
            for (Integer callId : mkeys) {
                int nativeEventId = callId;
                // Type code 2 is the code this class passes for calls when mapping a native id to
                // a SmartChat event id.
                int eventId = ProviderUtil.getSmartChatEventId(NgnAppInfo.getContext(), nativeEventId, 2,
                        null);
                // eventType defaults to 0 and is replaced by the first conversation detail row's
                // event_type when the query finds one. An exception leaves it at 0 and is only
                // logged.
                int eventType = 0;
                Cursor callCursor = null;
                try {
                    callCursor = NgnAppInfo.getContext().getContentResolver()
                            .query(SmartChatContract.ConversationDetailContract.uri, null,
                                    "event_id = ? and (event_type=? or event_type=? or event_type=?)",
                                    new String[] { String.valueOf(eventId), "2", "8" },
                                    null);

                    if (callCursor != null && callCursor.getCount() > 0) {
                        callCursor.moveToFirst();
                        eventType = callCursor.getInt(callCursor.getColumnIndex("event_type"));
                        DebugLog.logInfo("SmartChat:NgnDatabaseService", "CallsToBeDeleted eventType " + eventType);
                    }
                } catch (Exception e) {
                    DebugLog.logError("SmartChat:NgnDatabaseService", e.toString());
                } finally {
                    if (callCursor != null)
                        callCursor.close();
                }

                NgnEventCall mNgnEventCall = (NgnEventCall) mCallsToBeDeleted.get(callId);
                // As with SMS deletes, a positive count and a non-null number lead to the
                // addNumber call, the broadcast with type 2 and a refresh.
                int nwcount = ProviderUtil.deleteEventFromDB(NgnAppInfo.getContext(), -1, mNgnEventCall.number, eventId, eventType, false);
                if (mNgnEventCall.number != null && nwcount > 0) {
                    NgnDataService ds = Engine.initMediaStack().getDataService();
                    ds.addNumber(new NgnPhoneNumber(mNgnEventCall.number));
                    sendDBUpdateBroadcast(mNgnEventCall.number, -1, eventId, 2,
                            MessageMode.DbAction.DELETE);
                    ThreadResolver.refreshConversations(false, false, false);
                }
            }

        }

        // Read calls are totalled per number by callRead.count, as in the SMS read case. Each
        // successful update requests its own refresh.
        if (mCallsToBeRead != null && mCallsToBeRead.size() > 0) {
            HashMap<NgnPhoneNumber, Integer> numbers = new HashMap<NgnPhoneNumber, Integer>();
            for (NgnEventCall callRead : mCallsToBeRead) {
                int status = ProviderUtil.updateCallReadEvent(NgnAppInfo.getContext(), callRead);
                if (status > 0) {
                    ThreadResolver.refreshConversations(false, false, false);
                    NgnPhoneNumber from = new NgnPhoneNumber(callRead.number);
                    Integer val = numbers.get(from);
                    if (val == null)
                        val = 0;

                    val += callRead.count;
                    numbers.put(from, val);
                }
            }

            if (numbers.size() > 0) {
                Engine.initMediaStack().getDataService().loadNumbers(numbers);
            }
        }
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Exit handleCallUpdateUsingBundle");
    }

    /**
     * Reads eventId, eventType, isLocked and isSendingNativeEventId and passes all four unchanged
     * to ProviderUtil.lockUnlock. Missing keys read as 0 or false. No refresh, cache update or
     * broadcast follows.
     */
    public static void handleLockUnlock(Message message) {
        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleLockUnlock");
        if (message == null) {
            DebugLog.logInfo("SmartChat:NgnDatabaseService", "message is null in handleLockUnlock");
        } else {
            Bundle data = message.getData();
            if (data == null) {
                DebugLog.logInfo("SmartChat:NgnDatabaseService", "data is null in handleLockUnlock");
            } else {                
                int eventId = data.getInt("eventId");
                int eventType = data.getInt("eventType");
                boolean locked = data.getBoolean("isLocked");
                boolean isSendingNativeEventId = data.getBoolean("isSendingNativeEventId");
                ProviderUtil.lockUnlock(NgnAppInfo.getContext(), eventId, eventType, locked, isSendingNativeEventId);
            }
        }

    }

    /**
     * Sends ACTION_DB_UPDATE only when the affected conversation is the active one. A positive
     * groupId is checked with isActiveGroupChat, otherwise a non-null number is checked with
     * isActiveCdvNumber, and with neither nothing is sent. Extras carry no_refresh true, whether
     * the update is group related, is_contact_update false, the event id and type, and the
     * action's ordinal. Reordering MessageMode.DbAction therefore changes the value receivers see.
     */
    private static void sendDBUpdateBroadcast(String num, int groupId, int eventId, int eventType, MessageMode.DbAction action) {
        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter sendDBUpdateBroadcast");
        boolean isActiveCDVNum = false;
        if (groupId > 0) {
            isActiveCDVNum = AppUtils.isActiveGroupChat(groupId);
        } else if (num != null) {
            isActiveCDVNum = AppUtils.isActiveCdvNumber(num);
        }

        if (isActiveCDVNum) {
            DebugLog.logInfo("SmartChat:NgnDatabaseService", "isNumberFromActiveCDV");
            Intent intent = new Intent("com.selnevan.ello.ACTION_DB_UPDATE");
            intent.putExtra("no_refresh", true);
            intent.putExtra("is_group_rltd_update", groupId > 0 ? true : false);
            intent.putExtra("is_contact_update", false);
            intent.putExtra("event_id", eventId);
            intent.putExtra("event_type", eventType);
            intent.putExtra("db_change_type", action.ordinal());
            NgnAppInfo.getContext().sendBroadcast(intent);
        }
    }

    /**
     * Deletes one event described by the deleteEventId, deleteEventType, contactId, number,
     * groupId and isSendingNativeEventId keys, then always refreshes conversations. Only a groupId
     * of exactly -1 takes the one-to-one path. A missing groupId reads as 0 and so takes the group
     * path.
     */
    public static void handleDeleteEvent(Message message) {
        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleDeleteEvent");
        if (message == null) {
            DebugLog.logInfo("SmartChat:NgnDatabaseService", "message is null in handleDeleteEvent");
        } else {
            Bundle data = message.getData();
            if (data == null) {
                DebugLog.logInfo("SmartChat:NgnDatabaseService", "data is null in handleDeleteEvent");
            } else {                
                int eventId = data.getInt("deleteEventId");
                int eventType = data.getInt("deleteEventType");
                int contactId = data.getInt("contactId");
                String number = data.getString("number");
                int groupId = data.getInt("groupId");
                boolean isSendingNativeEventId = data.getBoolean("isSendingNativeEventId");

                if (groupId == -1) {
                    // The number is looked up with the id as received, before the native-id
                    // conversion below. getNumberByEventId therefore sees the native id when
                    // isSendingNativeEventId is true.
                    String num = ProviderUtil.getNumberByEventId(NgnAppInfo.getContext(), eventId, eventType);
                    DebugLog.logDebug("SmartChat:NgnDatabaseService", "num: " + num);
                    if (isSendingNativeEventId)
                        eventId = ProviderUtil.getEventIdByNativeId2(NgnAppInfo.getContext(), eventId, eventType);
                    // The delete uses the caller's contactId and number; num is used only for the
                    // cache step and the broadcast. deleteEventFromDB gets true here, where the
                    // batch paths pass false.
                    int deletedNo = ProviderUtil.deleteEventFromDB(NgnAppInfo.getContext(), contactId, number, eventId, eventType,
                            true);
                    if (num != null && deletedNo > 0) {
                        // delete the event from cache as well
                        DebugLog.logDebug("SmartChat:NgnDatabaseService", "deleteEventFromCache");
                        NgnDataService ds = Engine.initMediaStack().getDataService();
                        ds.addNumber(new NgnPhoneNumber(num));
                    }
                    // The broadcast is attempted on any positive count. If num is null,
                    // sendDBUpdateBroadcast finds no active conversation and sends nothing.
                    if (deletedNo > 0)
                        sendDBUpdateBroadcast(num, -1, eventId, eventType, MessageMode.DbAction.DELETE);
                } else {
                    // Group deletes use the id as given; isSendingNativeEventId is not applied on
                    // this path. The cache update and broadcast run only when the returned event
                    // is not null and the type is 4, 7, 3, 10 or 1.
                    ConversationEvent event = ProviderUtil.deleteGroupEventFromDB(NgnAppInfo.getContext(), groupId, eventId,
                            eventType);
                    if (event != null && (eventType == 4
                            || eventType == 7 || eventType == 3
                            || eventType == 10 || eventType == 1)) {
                        NgnDataService ds = Engine.initMediaStack().getDataService();
                        ds.updateItem(groupId, event);
                        sendDBUpdateBroadcast(null, groupId, eventId, eventType, MessageMode.DbAction.DELETE);
                    }
                }
                ThreadResolver.refreshConversations(false, false, false);
            }
        }

    }

    /**
     * Always builds all three sub-bundles, "add", "delete" and "update", leaving them empty where
     * the input is null or empty. Adds and deletes are keyed by their map keys and reads by each
     * call's callId, so two read calls with the same callId keep only the last. Example: reads
     * [call 7, call 7] give {"update": {"7": second call}}.
     */
    private static Bundle prepareCallUpdateBundle(HashMap<Integer, NgnEventCall> calls2add,
            HashMap<Integer, NgnEventCall> calls2delete, ArrayList<NgnEventCall> calls2SetRead) {
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Enter prepareCallUpdateBundle");
        Bundle contentBundleAdd = new Bundle();
        Bundle contentBundleDelete = new Bundle();
        Bundle contentBundleUpdate = new Bundle();
        Bundle mainBundle = new Bundle();
        if (calls2add != null && calls2add.size() > 0) {
            Set<Integer> keys = calls2add.keySet();
            for (Integer key : keys) {
                NgnEventCall call = calls2add.get(key);
                contentBundleAdd.putParcelable("" + key, call);
            }
        }
        mainBundle.putBundle("add", contentBundleAdd);

        if (calls2delete != null && calls2delete.size() > 0) {
            Set<Integer> keys = calls2delete.keySet();
            for (Integer key : keys) {
                NgnEventCall call = calls2delete.get(key);
                contentBundleDelete.putParcelable("" + key, call);
            }
        }
        mainBundle.putBundle("delete", contentBundleDelete);

        if (calls2SetRead != null && calls2SetRead.size() > 0) {
            for (NgnEventCall call : calls2SetRead) {
                contentBundleUpdate.putParcelable("" + call.callId, call);
            }
        }
        mainBundle.putBundle("update", contentBundleUpdate);
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Exit prepareCallUpdateBundle");
        return mainBundle;

    }

    /**
     * Erases a group's history when groupId is positive and passes
     * ProviderUtil.eraseGroupHistory's result to the data service's eraseGroupHistory. Otherwise,
     * including a missing groupId that reads as 0, it erases by contactId and number with no cache
     * call. The data service is fetched before the null checks, so Engine.initMediaStack runs even
     * for an empty message. No refresh follows.
     */
    public static void handleEraseHistory(Message message) {
        DebugLog.logInfo("SmartChat:NgnDatabaseService", "Enter handleEraseHistory");
        NgnDataService ds = Engine.initMediaStack().getDataService();
        if (message == null) {
            DebugLog.logInfo("SmartChat:NgnDatabaseService", "message is null in handleEraseHistory");
        } else {
            Bundle bundle = message.getData();
            if (bundle == null) {
                DebugLog.logInfo("SmartChat:NgnDatabaseService", "bundle is null in handleEraseHistory");
            } else {                
                int groupId = bundle.getInt("groupId");
                if (groupId > 0) {
                    ds.eraseGroupHistory(groupId, ProviderUtil.eraseGroupHistory(NgnAppInfo.getContext(), groupId));
                } else {
                    int contactId = bundle.getInt("contactId");
                    String number = bundle.getString("number");
                    ProviderUtil.eraseHistory(NgnAppInfo.getContext(), contactId, number);
                }
            }
        }
    }

    /**
     * Turns the nested map into {"<id>": {"<number>": mms}}, taking inner keys from
     * NgnPhoneNumber.getNumber. Two number keys with the same getNumber collapse into the last one
     * written. keySet is called on the map at once, so the map must not be null. Example: {5: {A:
     * m}} gives {"5": {"A": m}}, which case 108 parses back to native id 5 and number A.
     */
    private static Bundle prepareMmsBundle(HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> mmsList) {
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Enter prepareMmsBundle");
        Bundle mainBundle = new Bundle();
        Set<Integer> keys = mmsList.keySet();
        for (Integer key : keys) {
            HashMap<NgnPhoneNumber, NgnEventMms> mmsMap = mmsList.get(key);
            Bundle inside = new Bundle();
            Set<NgnPhoneNumber> insideKeys = mmsMap.keySet();
            for (NgnPhoneNumber insideKey : insideKeys) {
                NgnEventMms evtMms = mmsMap.get(insideKey);
                inside.putParcelable(insideKey.getNumber(), evtMms);
            }
            mainBundle.putParcelable("" + key, inside);
        }
        DebugLog.logDebug("SmartChat:NgnDatabaseService", "Exit prepareMmsBundle");
        return mainBundle;
    }

}
