/*
 * Builds conversation detail lists for single and group threads, and locks or deletes single
 * message events. Each action is also recorded through ThreadResolver. The list builders return
 * the list they are given, or a new empty list for null. Only a bulk change replaces that list
 * with a fresh ProviderUtil query. Lock and delete identify the event by the item's groupCount and
 * messageType.
 */
package com.selnevan.ello.ui.util;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.DbAction;
import com.selnevan.ello.ngn.model.ContactDetails;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;

import java.util.ArrayList;

public final class ConversationDetailUtil
{
	private static final String LOG_TAG = "SmartChat:ConversationDetailUtil";
	
	private static String emojiPattern = "([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])";
	public static int maxLevel = 0xff;
	public static int defaultLimit = 0xa; 
	
    /**
     * mContactId and mDbChangeType are only logged; the result depends on mEventType, viewType,
     * mEventRowId, mReceivedPhoneNumber and viewThreadId.
     */
    public static ArrayList<ContactDetails> formConversationDetailList(ArrayList<ContactDetails> mNgnConversationDetail, NgnPhoneNumber mReceivedPhoneNumber, int mContactId, int mDbChangeType, int mEventType, int mEventRowId, String viewType, int viewThreadId) {
        DebugLog.logInfo(LOG_TAG, (new StringBuilder()).append("Enter formConversationDetailList contactId: ").append(mEventRowId).append(" receivedNumber: ").append(viewType).append(" eventId: ").append(mContactId).append(" eventType: ").append(mDbChangeType).append(" dbChangeType: ").append(mEventType).append(" threadId : ").append(viewThreadId).toString());
        if(mNgnConversationDetail == null)
            mNgnConversationDetail = new ArrayList<ContactDetails>();
        // For example, when mEventType equals the BULK ordinal and viewType is null, the result is
        // the detail for mEventRowId and viewThreadId queried with no phone number; any other
        // event type returns the incoming list untouched.
        if(mEventType == DbAction.BULK.ordinal())
        {
            DebugLog.logInfo(LOG_TAG, (new StringBuilder()).append("Enter handleBulkChange : ").toString());
            // viewType only decides whether mReceivedPhoneNumber is passed to the query; its text
            // is not otherwise used.
            if(viewType == null)
                mNgnConversationDetail = ProviderUtil.getConversationDetail(mEventRowId, (NgnPhoneNumber)null, viewThreadId);
            else
                mNgnConversationDetail = ProviderUtil.getConversationDetail(mEventRowId, mReceivedPhoneNumber, viewThreadId);
            DebugLog.logDebug(LOG_TAG, (new StringBuilder()).append("Exit handleBulkChange mNgnConversationDetail size: ").append(mNgnConversationDetail.size()).toString());
        }
        DebugLog.logInfo(LOG_TAG, (new StringBuilder()).append("Exit formConversationDetailList").toString());
        return mNgnConversationDetail;
    }

    /**
     * The positions differ from formConversationDetailList: here mContactId is tested against the
     * BULK ordinal, mEventRowId is the group id, and mEventType is passed to the query as the
     * thread id.
     */
    public static ArrayList<ContactDetails> formGroupConversationDetail(ArrayList<ContactDetails> mNgnConversationDetail, int mContactId, int mEventRowId, ArrayList<NgnPhoneNumber> mGroupContacts, int mEventType) {
        DebugLog.logDebug(LOG_TAG, (new StringBuilder()).append("Enter formGroupConversationDetail groupId: ").append(mEventRowId).append(" eventId: ").append(-1).append(" eventType: ").append(-1).append(" dbChangeType: ").append(mContactId).append(" threadId : ").append(mEventType).toString());
        if(mNgnConversationDetail == null)
            mNgnConversationDetail = new ArrayList<ContactDetails>();
        if(mContactId == DbAction.BULK.ordinal())
        {
            DebugLog.logInfo(LOG_TAG, (new StringBuilder()).append("Enter handleBulkChangeInGroup : groupId : ").append(mEventRowId).append(" threadId : ").append(mEventType).toString());
            // The group contacts list goes to the query as given; a non-bulk change leaves the
            // incoming or new empty list as the result.
            mNgnConversationDetail = ProviderUtil.getGroupConversationDetail(mEventRowId, mGroupContacts, mEventType);
            DebugLog.logInfo(LOG_TAG, (new StringBuilder()).append("Exit handleBulkChangeInGroup").toString());
        }
        DebugLog.logInfo(LOG_TAG, (new StringBuilder()).append("Exit formGroupConversationDetail").toString());
        return mNgnConversationDetail;
    }

    /**
     * msgItem must be non-null, since the log line dereferences it before any work.
     */
    public static void lockUnlockEvent(ContactDetails msgItem, boolean flag) {
        DebugLog.logInfo(LOG_TAG, (new StringBuilder()).append("Enter lockUnlockEvent lockUnlockEvent.eventId: ").append(msgItem.threadId).append(" conversationDetailItem.nativeEventId: ").append(msgItem.groupCount).append(" conversationDetailItem.eventType: ").append(msgItem.rawContactCount).toString());
        // The event is keyed by groupCount together with messageType, and flag is the lock state
        // before the toggle.
        ProviderUtil.lockUnlock(NgnAppInfo.getContext(), msgItem.groupCount, msgItem.messageType, !flag, true);
        // The action is recorded against the item's organization field, unlike deleteEvent, which
        // uses the caller's targetNumber.
        ThreadResolver.recordAction(msgItem.organization, "lock_unlock", "SMS");
    }

    /**
     * Returns the messaging service's result for the event keyed by groupCount and messageType,
     * the same key lockUnlockEvent uses.
     */
    public static boolean deleteEvent(String targetNumber, ContactDetails msgItem) {
        DebugLog.logInfo(LOG_TAG, (new StringBuilder()).append("Enter deleteEvent conversationDetailItem.eventId: ").append(msgItem.threadId).append(" conversationDetailItem.nativeEventId: ").append(msgItem.groupCount).append(" conversationDetailItem.eventType: ").append(msgItem.rawContactCount).toString());
        boolean success = Engine.initMediaStack().getMessagingService().deleteEvent(msgItem.groupCount, msgItem.messageType);
        // Recorded whether or not the deletion succeeded.
        ThreadResolver.recordAction(targetNumber, "delete", "SMS");
        return success;
    }
    
}
