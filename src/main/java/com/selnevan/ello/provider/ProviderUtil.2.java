package com.selnevan.ello.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SubscriptionManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.ContactDetails;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.RecordInfo;
import com.selnevan.ello.telephony.DualSimManager;
import com.selnevan.ello.telephony.SimInfo;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.CarrierCapabilities;
import java.util.ArrayList;
import java.util.List;

public final class ProviderUtil {

  static final String LOGGER_TAG = "SmartChat:ProviderUtil";

  /**
   * Returns the id of the multi-contact conversation whose stored address ids equal addresssIds,
   * updating it with a newer event or creating it when none matches.
   */
  private static int findOrCreateMultiContactConversation(Context context, String addresssIds, ConversationEvent event) {
    DebugLog.logInfo(LOGGER_TAG, "Enter updateMultiContactConversation");

    int conversationId = -1;
    int groupId = -1;
    int addressId = -1;
    boolean isUpdated = false;
    // addressId and groupId are still -1 here, so this selects only rows whose address_id and
    // group_id are both -1.
    Cursor cursor = context.getContentResolver().query(SmartChatContract.ConversationsContract.CONTENT_URI, null, "address_id = ? AND group_id = ?", new String[] {"" + addressId, "" + groupId}, null);
    try {
      if (null == cursor || cursor.getCount() <= 0) {
        // Multiple group conversation doesn't exist
        DebugLog.logInfo(LOGGER_TAG, "No conversation exists for multiple contact scenario");    
        conversationId = createMultiContactConversation(context, addresssIds, event);
      } else {
        DebugLog.logDebug(LOGGER_TAG, "cursor.getCount(): " + cursor.getCount());
        while (cursor.moveToNext()) {
          conversationId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
          
          // multi_con_addrs must be a comma-separated list of integers with no spaces; an empty or
          // non-numeric segment makes parseInt throw.
          String[] addressIds = cursor.getString(cursor.getColumnIndex("multi_con_addrs")).split(",");
          List<Integer> addressIdList = new ArrayList<Integer>();
          for (String strAddressId : addressIds) {
            Integer intAddressId = Integer.parseInt(strAddressId);
            addressIdList.add(intAddressId);
          }

          // A stored conversation matches only when every requested id is present in it and no
          // stored id is left unmatched, so order does not matter. For example, stored "3,5,7"
          // matches requested "7,3,5", while requested "3,5" leaves 7 over and does not match. The
          // search runs over the stored array, not the shrinking list, so a repeated requested id
          // still matches one stored occurrence.
          boolean isEqualAddressIds = true;
          for (String strAddressId : addresssIds.split(",")) {
            boolean isEqualAddressId = false;
            Integer intAddressId = Integer.parseInt(strAddressId);
            for (String addId : addressIds) {
              // Integer is compared to int here, so the Integer is unboxed and values are
              // compared, not references.
              if (intAddressId == Integer.parseInt(addId)) {
                isEqualAddressId = true;
                // The cast to Integer makes this call remove(Object), taking out one matching
                // value; passing the plain int would call remove(int index) and delete by position
                // instead.
                addressIdList.remove((Integer)Integer.parseInt(addId));
                break;
              }
            }

            if (!isEqualAddressId) {
              isEqualAddressIds = false;
              break;
            }
          }

          // A match counts as handled even when its timestamp is not older, so no duplicate
          // conversation is created for the same id set.
          if (isEqualAddressIds == true && addressIdList.size() <= 0) {
            // Multi contact conversaion exists for the arg contactIds
            isUpdated = true;
            // Check conversation is having latest info
            long recentTimestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            // Only a strictly newer event overwrites the stored snippet and timestamp. An equal
            // timestamp leaves the row unchanged.
            if (recentTimestamp < event.timestamp) {
              // conversation is old, update with recent info
              ContentValues values = new ContentValues();
              values.put("attachment_type", event.priority);
              values.put("event_direction", event.unreadCount);
              values.put("event_type", event.eventKind);
              values.put("snippet", event.title);
              values.put("timestamp", event.timestamp);
              context.getContentResolver().update(SmartChatContract.ConversationsContract.CONTENT_URI, values, "_id = ?", new String[]{"" + conversationId});
              isUpdated = true;
            }
            break;
          }
        }

        // This is reached when no row had exactly the requested id set, including when every row
        // failed to match.
        if (!isUpdated) {
          conversationId = createMultiContactConversation(context, addresssIds, event);
        }
      }
    } finally {
      if (null != cursor) {
        cursor.close();
      }
    }

    DebugLog.logDebug(LOGGER_TAG, "conversationId returned = " + conversationId);
  	return conversationId;
  }
  
  public static int counter = 0;
  static int rawContactExists = 0;
  
  /**
   * Writes one call-log row for the event and returns its id, or -1 if the insert gives no Uri.
   * Contact details are added only when the number or its contact can be found.
   */
  public static int insertCallLog(NgnEventCall eventWiFiChat) {
      DebugLog.logDebug(LOGGER_TAG, "Enter insertWiFiCallEventToNativeDB : eventWiFiChat.number : " + eventWiFiChat.number + " eventWiFiChat.callType : " + eventWiFiChat.callType);
      int callId = -1;
      ContentResolver contentResolver = NgnAppInfo.getContext().getContentResolver();
      
      ContentValues values = new ContentValues();
      String[] projection = new String[] {Phone.TYPE, Phone.DISPLAY_NAME, Phone.RAW_CONTACT_ID};
      String whereNameData1 = Phone.NUMBER + " = ?";
      String[] args = new String[] {eventWiFiChat.number};
      DebugLog.logInfo(LOGGER_TAG, "whereNameData1 : " + whereNameData1);
      
      Cursor contactCursor = contentResolver.query(Phone.CONTENT_URI, projection, whereNameData1, args, null);
      // The fallback runs only when the exact-number lookup returns an empty cursor. It re-queries
      // by the first contact id found for the number.
      if (contactCursor != null && contactCursor.getCount() <= 0) {
          NgnPhoneNumber phoneNumber = new NgnPhoneNumber(eventWiFiChat.number);
          List<Integer> contactIdList = AppUtils.getNumberContactIds(phoneNumber);
          if (contactIdList != null && contactIdList.size() > 0) {
              DebugLog.logDebug(LOGGER_TAG, "contactIdList.size()> 0");
              Integer contactId = (Integer) contactIdList.iterator().next();
              args = new String[]{contactId +""};
              String whereContactId = Phone.CONTACT_ID + " = ?";
              DebugLog.logInfo(LOGGER_TAG, "whereContactId : " + whereContactId);
              // The first cursor sits outside the try, so it is closed here before the variable is
              // reassigned. The finally then closes whichever cursor is current.
              contactCursor.close();
              contactCursor = contentResolver.query(Phone.CONTENT_URI, projection, whereContactId, args, null);
          }
      }
      
      try {
          if (contactCursor != null && contactCursor.getCount() > 0) {
              DebugLog.logInfo(LOGGER_TAG, "contactCursor.getCount() : " + contactCursor.getCount());
              int rawContactIdColumn = contactCursor.getColumnIndex(Phone.RAW_CONTACT_ID);
              int phoneNumberTypeColumn = contactCursor.getColumnIndex(Phone.TYPE);
              int displayNameColumn = contactCursor.getColumnIndex(Phone.DISPLAY_NAME);
              // Only the first matching phone row supplies the name, type and raw contact id.
              contactCursor.moveToNext();
              int rawContactId = contactCursor.getInt(rawContactIdColumn);
              DebugLog.logInfo(LOGGER_TAG, "rawContactId : " + rawContactId);
              int phoneType = contactCursor.getInt(phoneNumberTypeColumn);
              DebugLog.logInfo(LOGGER_TAG, "phoneType : " + phoneType);
              String displayName = contactCursor.getString(displayNameColumn);
              DebugLog.logInfo(LOGGER_TAG, "displayName : " + displayName);
              String manufacturer = Build.MANUFACTURER;
              DebugLog.logDebug(LOGGER_TAG, "Manufacturer : " + manufacturer);
              if (eventWiFiChat.number.equals(CarrierCapabilities.INSTANCE.getPresentationUnknownNumber())) {
                  DebugLog.logInfo(LOGGER_TAG, "1. Insert PRESENTATION_UNKNOWN");
                  values.put(Calls.NUMBER,CarrierCapabilities.INSTANCE.getPresentationUnknownNumber());
              } else {
                  values.put(Calls.NUMBER,eventWiFiChat.number);
              }
              // Call type 5 is written per manufacturer. SAMSUNG matches in any case, but HTC
              // matches only in exact upper case. Other devices get INCOMING_TYPE.
              if (eventWiFiChat.callType == 5) {
                  if (manufacturer.equalsIgnoreCase("SAMSUNG")) {
                      values.put(Calls.TYPE, 5);
                  } else if (manufacturer.equals("HTC")){
                      DebugLog.logInfo(LOGGER_TAG, "HTC Device");
                      values.put(Calls.TYPE, 3);
                  } else {
                      DebugLog.logInfo(LOGGER_TAG, "Other device");
                      values.put(Calls.TYPE, Calls.INCOMING_TYPE);
                  }
              } else if (eventWiFiChat.callType == 4) {
                  values.put(Calls.TYPE, Calls.OUTGOING_TYPE);
              } else {
                  values.put(Calls.TYPE, eventWiFiChat.callType);
              }
              values.put(Calls.DATE,eventWiFiChat.date);
              values.put(Calls.DURATION,eventWiFiChat.duration);
              values.put(Calls.CACHED_NAME,displayName);
              values.put(Calls.CACHED_NUMBER_TYPE,phoneType);
              DebugLog.logInfo(LOGGER_TAG, "rawcontactidexists : " + rawContactExists);
              
              // HTC always gets raw_contact_id. A manufacturer of "unknown" gets it only for a
              // positive id. Others get it only when getRawContactIdIndex() is positive.
              if (!manufacturer.equals("HTC")){
                  if (manufacturer.equalsIgnoreCase("unknown") && rawContactId > 0) {
                      values.put("raw_contact_id", rawContactId);
                  } else if (getRawContactIdIndex() > 0) {
                      values.put("raw_contact_id", rawContactId);
                  }
              } else {
                  values.put("raw_contact_id", rawContactId);
              }
              values.put(Calls.NEW,1);
          } else {
              DebugLog.logInfo(LOGGER_TAG, "contactCursor is null or contactCursor.getCount() is 0");
              if (eventWiFiChat.number.equals(CarrierCapabilities.INSTANCE.getPresentationUnknownNumber())) {
                  DebugLog.logInfo(LOGGER_TAG, "1. Insert PRESENTATION_UNKNOWN");
                  values.put(Calls.NUMBER,CarrierCapabilities.INSTANCE.getPresentationUnknownNumber());
              } else {
                  values.put(Calls.NUMBER,eventWiFiChat.number);
              }
              if (eventWiFiChat.callType == 5) {
                  String manufacturer = Build.MANUFACTURER;
                  DebugLog.logDebug(LOGGER_TAG, "Manufacturer : " + manufacturer);
                  if (manufacturer.equalsIgnoreCase("SAMSUNG")) {
                      values.put(Calls.TYPE, 5);
                  } else if (manufacturer.equals("HTC")){
                      DebugLog.logInfo(LOGGER_TAG, "HTC Device");
                      values.put(Calls.TYPE, 3);
                  } else {
                      DebugLog.logInfo(LOGGER_TAG, "Other device");
                      values.put(Calls.TYPE, Calls.INCOMING_TYPE);
                  }
              } else if (eventWiFiChat.callType == 4) {
                  values.put(Calls.TYPE, Calls.OUTGOING_TYPE);
              } else {
                  values.put(Calls.TYPE, eventWiFiChat.callType);
              }
              values.put(Calls.DATE,eventWiFiChat.date);
              values.put(Calls.DURATION,eventWiFiChat.duration);
              values.put(Calls.NEW,1);
          }

          if (AppUtils.hasDualSim()) {
              // The subscription id is always taken from slot 0.
              int subscriptionId = DualSimManager.getInstance(NgnAppInfo.getContext()).getSubscriptionId(0);
              String callLogSubscriptionColumn = DualSimManager.getInstance(NgnAppInfo.getContext()).getCallLogSubscriptionColumn();
              DebugLog.logDebug(LOGGER_TAG, "subscriptionId : " + subscriptionId + " callLogSubscriptionColumn : " + callLogSubscriptionColumn);
              // Check valid subscription id available or not
              if (SubscriptionManager.INVALID_SUBSCRIPTION_ID != subscriptionId && !callLogSubscriptionColumn.equals("")) {
                  values.put(callLogSubscriptionColumn, subscriptionId);
              }

              DualSimManager.getInstance(NgnAppInfo.getContext());
              if (DualSimManager.usesSubscriptionComponentName()) {
                  values.put("subscription_component_name", "com.android.phone/com.android.services.telephony.TelephonyConnectionService");
              }

              String callLogIccIdColumn = DualSimManager.getInstance(NgnAppInfo.getContext()).getCallLogIccIdColumn();
              DebugLog.logDebug(LOGGER_TAG, " callLogIccIdColumn : " + callLogIccIdColumn);
              // The ICC id is written only when the subscription column name is non-empty and the
              // ICC id column name is not blank.
              if (!callLogSubscriptionColumn.equals("") && callLogIccIdColumn.trim().length() != 0) {
                  values.put(callLogIccIdColumn, SimInfo.getInstance(NgnAppInfo.getContext()).getIccId());
              }
          }
          Uri callLogUri = contentResolver.insert(Calls.CONTENT_URI, values);
          if (callLogUri != null){
              // The new row id is read from the last path segment of the returned Uri. It stays -1
              // when the insert returns null.
              callId = Integer.parseInt(callLogUri.getLastPathSegment());
          }
      } finally {
          if (contactCursor != null) {
              contactCursor.close();
          }
      }
      
      DebugLog.logInfo(LOGGER_TAG, "callId : " + callId);
      return callId;
  }
  
    /**
     * Returns the SMS message_id or MMS pdu_id found for the group, or -1 when neither table has a
     * match.
     */
    private static int isDraftMessageExists(String number, int groupId) {
        DebugLog.logDebug(LOGGER_TAG, "Enter isDraftMessageExists groupId: " + groupId + " number: " + number + " contactId: " + -1);

        int messageId = -1;
        Cursor cursor = null;
        try {
            cursor = NgnAppInfo.getContext().getContentResolver().query(SmartChatContract.SmsContract.CONTENT_URI, null,
                    "group_id = ? AND status = ? ",
                    new String[] { "" + groupId, "7" }, null);
            if (null != cursor && cursor.getCount() > 0) {
                DebugLog.logDebug(LOGGER_TAG, "isDraftMessageExists for group in sms table");
                cursor.moveToNext(); // only the last message for the each conversation
                messageId = cursor.getInt(cursor.getColumnIndex("message_id"));
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        // MMS is searched only when no SMS row matched. The cursor variable is reused after the
        // first one was closed.
        if (messageId < 0) {
            try {
                cursor = NgnAppInfo.getContext().getContentResolver().query(SmartChatContract.MmsContract.CONTENT_URI, null,
                        "group_id = ? AND status = ? ",
                        new String[] { "" + groupId, "9" }, null);
                if (null != cursor && cursor.getCount() > 0) {
                    DebugLog.logDebug(LOGGER_TAG, "isDraftMessageExists for group in mms table");
                    cursor.moveToNext(); // only the last message for the each conversation
                    messageId = cursor.getInt(cursor.getColumnIndex("pdu_id"));
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }

        return messageId;
    }
  
    /**
     * Maps RecordInfo fields to the analytics column names one to one.
     */
    private static ContentValues buildAnalyticsValues(RecordInfo analytics) {
        ContentValues values = new ContentValues();
        values.put("category", analytics.title);
        values.put("action", analytics.subtitle);
        values.put("label", analytics.summary);
        values.put("value1", analytics.rate);
        values.put("value1_units", analytics.label);
        values.put("value2", analytics.scale);
        values.put("value2_units", analytics.tag);
        values.put("start_tm", analytics.startTime);
        values.put("end_tm", analytics.endTime);
        values.put("last_update_tm", analytics.updatedAt);
        values.put("posted_tm", analytics.createdAt);

        return values;
    }

    /**
     * Looks up the chat message in the long or normal chat table and reports its group membership,
     * activity and row id. A null id skips the lookup and leaves the -1 defaults.
     */
    private static EventFlags getChatMessageInfo(Context context, String wiFiChatMessageId, boolean isLongWiFiChat) {
        DebugLog.logInfo(LOGGER_TAG, "Enter getChatMessageInfo");
        int groupId = -1;
        String chatMessageId = null;
        String number = null;

        int contactIds = -1;
        if (isLongWiFiChat) {
            if (wiFiChatMessageId != null) {
                chatMessageId = wiFiChatMessageId;
                String wiFiChatMessageIdSelection = "message_id = ?";
                Cursor cursor = context.getContentResolver().query(SmartChatContract.LongChatContract.CONTENT_URI, null, wiFiChatMessageIdSelection, new String[] { chatMessageId }, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        // With several rows for the id, the values from the last row win.
                        while (cursor.moveToNext()) {
                            number = cursor.getString(cursor.getColumnIndex("number"));
                            groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                            contactIds = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } else {
            if (wiFiChatMessageId != null) {
                chatMessageId = wiFiChatMessageId;
                String wiFiChatMessageIdSelection = "message_id = ?";
                Cursor cursor = context.getContentResolver().query(SmartChatContract.ChatContract.CONTENT_URI, null, wiFiChatMessageIdSelection, new String[] { chatMessageId }, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            number = cursor.getString(cursor.getColumnIndex("number"));
                            groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                            contactIds = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        boolean isGrouped;
        // Group ids above zero use the group activity check. Otherwise the number is checked,
        // which is null when the id was null or not found.
        if (groupId > 0) {
            isGrouped = AppUtils.isActiveGroupChat(groupId);
        } else {
            isGrouped = AppUtils.isActiveChat(number);
        }
        DebugLog.logInfo(LOGGER_TAG, "Return getChatMessageInfo : " + isGrouped);
        // The first flag records whether a group id was found, the second whether that group or
        // chat is active. The last field carries the row's _id.
        return new EventFlags((groupId > 0) ? true : false, isGrouped, contactIds);
    }
  
    /**
     * Per-message result of getChatMessageInfo.
     */
    static final class EventFlags {
        boolean isSessionEnabled;
        boolean isChangedDeliveryStatus;
        int contactIds;
  
        EventFlags(boolean sessionEnabled, boolean deliveryChanged, int conIds) {
            this.isSessionEnabled = sessionEnabled;
            this.isChangedDeliveryStatus = deliveryChanged;
            contactIds = conIds;
        }
    }

    public static ContactDetails getDraftConversationDetailForGroup(int groupId) {
        DebugLog.logDebug(LOGGER_TAG, "Enter getDraftConversationDetailForGroup groupId : " + groupId);

        ContactDetails draftSessionClass = Engine.initMediaStack().getSessionService().getDraftDetailForGroup(groupId);
        return draftSessionClass;
    }

    public static ContactDetails getDraftConversationDetail(int contactId, NgnPhoneNumber remoteParty) {
        // Logs "null" rather than dereferencing when remoteParty is null.
        DebugLog.logDebug(LOGGER_TAG, "Enter getDraftConversationDetail contactId : " + contactId
                                                   + " number : " + (remoteParty != null ? remoteParty.getNumber() : "null"));

        ContactDetails draftSessionClass = Engine.initMediaStack().getSessionService().getDraftDetail(contactId, remoteParty);
        return draftSessionClass;
    }
}
