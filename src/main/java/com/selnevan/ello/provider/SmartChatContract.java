package com.selnevan.ello.provider;

import android.net.Uri;

public final class SmartChatContract {
    /**
     * This field is public and not final. The outer URIs below are built when this class
     * initialises, and each nested class builds its uri on first use, so a changed value reaches
     * only nested classes that have not been loaded yet.
     */
    public static String authority = "smart-chat";

    /**
     * Base /address path; addressContactUri and addressMsisdnUri near the end extend it with one
     * more segment.
     */
    public static final class AddressContract {
        public static final Uri uri = Uri
                .parse(new StringBuilder("content://").append(SmartChatContract.authority).append("/address")
                        .toString());
    }

    /**
     * Each nested uri is static final and built once, when its class is first touched.
     */
    public static final class CapabilityStatusContract {
        public static final Uri uri = Uri
                .parse(new StringBuilder("content://").append(SmartChatContract.authority).append("/capability-status")
                        .toString());
    }

    public static final class UserInfoContract {
        public static final Uri uri = Uri
                .parse(new StringBuilder("content://").append(SmartChatContract.authority).append("/user-info")
                        .toString());
    }

    /**
     * groupInfoCompleteUri below is a separate top-level path, not a child of /group-info.
     */
    public static final class GroupInfoContract {
        public static final Uri uri = Uri
                .parse(new StringBuilder("content://").append(SmartChatContract.authority).append("/group-info")
                        .toString());
    }

    public static final class MsgIdMappingContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/msgid-mapping").toString());
    }

    public static final class WifiEventsContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/wifi-events").toString());
    }

    public static final class GroupMembersContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/group-members").toString());
    }

    public static final class DeferredMessageContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/deferred-message").toString());
    }

    /**
     * conversations is plural here, while ConversationDetailContract uses the singular
     * conversation-detail and the outer class adds recent-conversations.
     */
    public static final class ConversationsContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/conversations").toString());
    }

    public static final class RegCacheContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/regcache").toString());
    }

    public static final class ConversationDetailContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/conversation-detail").toString());
    }

    /**
     * Of the message-type paths from here through long-chat, call, sms, mms, chat, voice-chat and
     * long-chat each have a matching unread-count URI in the outer class; multipartsms has none.
     */
    public static final class CallContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/call").toString());
    }

    public static final class SmsContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/sms").toString());
    }

    public static final class MultipartSmsContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/multipartsms").toString());
    }

    public static final class MmsContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/mms").toString());
    }

    public static final class ChatContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/chat").toString());
    }

    public static final class VoiceChatContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/voice-chat").toString());
    }

    public static final class LongChatContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/long-chat").toString());
    }

    /**
     * Besides its uri, this class holds selection strings that are set once in the static block.
     * They are not final, so any code can replace them.
     */
    public static final class TrackerContract {
        public static final Uri uri = Uri
                .parse(new StringBuilder("content://").append(SmartChatContract.authority).append("/tracker")
                        .toString());
        public static String eventSelection;
        public static String eventBeforeSelection;
        public static String eventRangeSelection;
        public static String postedRangeSelection;
        public static String eventSinceSelection;

        static {
            // Four arguments: category, action, label and an exact start time. It matches only
            // events not yet posted, meaning POSTED_TM is null or 0.
            SmartChatContract.TrackerContract.eventSelection = " CATEGORY = ?  AND ACTION = ?  AND LABEL = ?  AND START_TM = ?  AND (POSTED_TM IS NULL OR POSTED_TM = 0)";
            // Same arguments as eventSelection, but START_TM >= ? matches every unposted matching
            // event from that time onward.
            SmartChatContract.TrackerContract.eventSinceSelection = " CATEGORY = ?  AND ACTION = ?  AND LABEL = ?  AND START_TM >= ?  AND (POSTED_TM IS NULL OR POSTED_TM = 0)";
            // Two arguments, the lower then the upper start time, both inclusive. It matches
            // unposted rows of any category, action or label.
            SmartChatContract.TrackerContract.postedRangeSelection = " start_tm >= ?  AND start_tm <= ?  AND (POSTED_TM IS NULL OR POSTED_TM = 0)";
            // Five arguments: category, action, label, then the inclusive lower and upper start
            // time. Unlike the others, it does not check POSTED_TM, so posted events match too.
            SmartChatContract.TrackerContract.eventRangeSelection = " CATEGORY = ?  AND ACTION = ?  AND LABEL = ?  AND START_TM >= ?  AND START_TM <= ? ";
            // One argument; matches every row that starts strictly earlier, whether posted or not.
            SmartChatContract.TrackerContract.eventBeforeSelection = " start_tm < ? ";
        }
    }

    public static final class SocialUserContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/social-user").toString());
    }

    /**
     * These analytics tracker paths are camelCase rather than hyphenated, so the spelling must
     * match exactly as written.
     */
    public static final class RegistrationTrackerContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/registrationAnalyticsTracker").toString());
    }

    public static final class CallsTrackerContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/callsAnalyticsTracker").toString());
    }

    public static final class TerminateAppTrackerContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/terminateAppTracker").toString());
    }

    public static final class ConfCallTrackerContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/confCallAnalyticsTracker").toString());
    }

    public static final class WifiUsageTrackerContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/wifiUsageAnalyticsTracker").toString());
    }

    public static final class MobileDataUsageTrackerContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/mobileDataUsageAnalyticsTracker").toString());
    }

    /**
     * Each selection takes two arguments: the recipient number, then the message key that the
     * subquery uses to find the message's group_id.
     */
    public static final class GroupDeliveryStatusContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/group-delivery-status").toString());

        public static String smsSelection;
        public static String mmsSelection;
        public static String longChatSelection;
        public static String chatSelection;

        static {
            // Matches delivery rows for the number in the group of the sms row with that
            // message_id. If no such row exists, or its group_id is null, the IN list yields no
            // match.
            smsSelection = " number = ?  AND group_id IN (select group_id from sms where message_id = ?)";
            // MMS rows are keyed by pdu_id rather than message_id, so the second argument here is
            // a PDU id.
            mmsSelection = " number = ?  AND group_id IN (select group_id from mms where pdu_id = ?)";
            chatSelection = " number = ?  AND group_id IN (select group_id from chat where message_id = ?)";
            // The subquery table is long_chat with an underscore, while the matching URI path is
            // long-chat.
            longChatSelection = " number = ?  AND group_id IN (select group_id from long_chat where message_id = ?)";
        }
    }

    public static final class CacheEntryContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/cache-entry").toString());
    }

    public static final class RememberedApContract {
        public static final Uri uri = Uri.parse(new StringBuilder("content://").append(SmartChatContract.authority)
                .append("/remembered-ap").toString());
    }
    /**
     * Unlike the nested URIs, these outer fields are built as soon as the contract class
     * initialises, using the authority value at that moment.
     */
    public static final Uri addressContactUri = Uri.parse(new StringBuilder("content://")
            .append(authority).append("/address/contact").toString());
    public static final Uri addressMsisdnUri = Uri.parse(new StringBuilder("content://")
            .append(authority).append("/address/msisdn").toString());
    /**
     * address-info is its own top-level path, separate from /address, even though it also ends in
     * /contact.
     */
    public static final Uri addressInfoContactUri = Uri.parse(new StringBuilder("content://")
            .append(authority).append("/address-info/contact").toString());
    public static final Uri recentConversationsUri = Uri.parse(new StringBuilder("content://")
            .append(authority).append("/recent-conversations").toString());
    public static final Uri allContactsUri = Uri.parse(new StringBuilder("content://")
            .append(authority).append("/all-contacts").toString());
    /**
     * all-non-rcs-tables and the all-tables path further down are distinct paths.
     */
    public static final Uri allNonRcsTablesUri = Uri.parse(new StringBuilder(
            "content://").append(authority).append("/all-non-rcs-tables")
            .toString());
    public static final Uri groupInfoCompleteUri = Uri.parse(new StringBuilder("content://")
            .append(authority).append("/group-info-complete").toString());
    public static final Uri groupEventInfoUri = Uri.parse(new StringBuilder("content://")
            .append(authority).append("/group-event-info").toString());
    /**
     * The group unread counts cover chat, long chat, mms and sms; each is its own path rather than
     * a parameter on the table URI.
     */
    public static final Uri groupChatUnreadCountUri = Uri.parse(new StringBuilder("content://")
            .append(authority).append("/group-chat-unread-count").toString());
    public static final Uri groupLongChatUnreadCountUri = Uri.parse(new StringBuilder(
            "content://").append(authority).append("/group-longchat-unread-count")
            .toString());
    public static final Uri groupMmsUnreadCountUri = Uri.parse(new StringBuilder("content://")
            .append(authority).append("/group-mms-unread-count").toString());
    public static final Uri groupSmsUnreadCountUri = Uri.parse(new StringBuilder("content://")
            .append(authority).append("/group-sms-unread-count").toString());
    /**
     * The individual counts repeat the sms, mms, chat and long chat cases and add call and voice
     * chat, which have no group form.
     */
    public static final Uri smsUnreadCountUri = Uri.parse(new StringBuilder("content://")
            .append(authority).append("/sms-unread-count").toString());
    public static final Uri mmsUnreadCountUri = Uri.parse(new StringBuilder("content://")
            .append(authority).append("/mms-unread-count").toString());
    public static final Uri callUnreadCountUri = Uri.parse(new StringBuilder("content://")
            .append(authority).append("/call-unread-count").toString());
    public static final Uri chatUnreadCountUri = Uri.parse(new StringBuilder("content://")
            .append(authority).append("/chat-unread-count").toString());
    public static final Uri longChatUnreadCountUri = Uri.parse(new StringBuilder("content://")
            .append(authority).append("/longchat-unread-count").toString());
    public static final Uri voiceChatUnreadCountUri = Uri.parse(new StringBuilder("content://")
            .append(authority).append("/voicechat-unread-count").toString());
    public static final Uri eventByUserUri = Uri.parse(new StringBuilder("content://")
            .append(authority).append("/event-by-user").toString());
    public static final Uri allTablesUri = Uri.parse(new StringBuilder("content://")
            .append(authority).append("/all-tables").toString());
    /**
     * group-conversation-details is a separate plural path, not under ConversationDetailContract's
     * conversation-detail.
     */
    public static final Uri groupConversationDetailsUri = Uri.parse(new StringBuilder(
            "content://").append(authority).append("/group-conversation-details")
            .toString());
    /**
     * This path is distinct from the /group-delivery-status path held by
     * GroupDeliveryStatusContract.
     */
    public static final Uri messageGroupDeliveryStatusUri = Uri.parse(new StringBuilder(
            "content://").append(authority).append("/message-group-delivery-status")
            .toString());
}
