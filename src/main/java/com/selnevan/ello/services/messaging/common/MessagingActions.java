package com.selnevan.ello.services.messaging.common;

/**
 * Broadcast actions and extras of the messaging part.
 */
public final class MessagingActions {

    private MessagingActions() {
    }

    /** Asks NgnWorkerService (through GlobalBroadcastReceiver) to refresh the message notification. */
    public static final String ACTION_UPDATE_NOTIFICATION = "com.selnevan.ello.ACTION_UPDATE_NOTIFICATION";
    public static final String messagingAction = ACTION_UPDATE_NOTIFICATION;

    /** A message's send or receive status changed; extras "message_status", "MMS" (the type) and "number". */
    public static final String ACTION_MESSAGE_STATUS = "com.selnevan.ello.ACTION_MESSAGE_STATUS";
    public static final String MESSAGE_STATUS_ACTION = ACTION_MESSAGE_STATUS;
    public static final String ACTION_MESSAGE_UPDATED = ACTION_MESSAGE_STATUS;

    public static final String ACTION_CONVERSATION_CHANGED = "com.selnevan.ello.ACTION_CONVERSATION_CHANGED";
    public static final String ACTION_CONVERSATION_LIST_REFRESH = "com.selnevan.ello.ACTION_CONVERSATION_LIST_REFRESH";
    public static final String ACTION_THREAD_RESOLVE_COMPLETED = "com.selnevan.ello.ACTION_THREAD_RESOLVE_COMPLETED";
    public static final String ACTION_MESSAGE_EXPIRY_STATUS_REPORT_RECEIVED =
            "com.selnevan.ello.ACTION_MESSAGE_EXPIRY_STATUS_REPORT_RECEIVED";
    public static final String EXPIRY_STATUS_REPORT_RECEIVED_RESULT = "expiry_status_report_received_result";

    public static final String INTENT_CONVERSATION_UPDATE = "com.selnevan.ello.INTENT_CONVERSATION_UPDATE";
    public static final String INTENT_CONVERSATION_INITIAL_CACHE_UPDATE =
            "com.selnevan.ello.INTENT_CONVERSATION_INITIAL_CACHE_UPDATE";
    public static final String INTENT_SHOW_DB_ERROR = "com.selnevan.ello.INTENT_SHOW_DB_ERROR";
}
