package com.selnevan.ello.ngn.events;

/**
 * What happened to a call (INVITE dialog).
 */
public enum InviteEventType {
    INCOMING,
    INPROGRESS,
    RINGING,
    EARLY_MEDIA,
    CONNECTED,
    CONNECTED_ACK,
    CALLWAITING,
    TERMWAIT,
    TERMINATED,
    LOCAL_HOLD_OK,
    LOCAL_HOLD_NOK,
    LOCAL_RESUME_OK,
    LOCAL_RESUME_NOK,
    REMOTE_HOLD,
    REMOTE_RESUME,
    MEDIA_UPDATING,
    MEDIA_UPDATED,
    MEDIA_NOCHANGE,
    REMOTE_DEVICE_INFO_CHANGED,
    SIP_RESPONSE
}
