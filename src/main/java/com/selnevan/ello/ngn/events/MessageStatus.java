package com.selnevan.ello.ngn.events;

/**
 * The outcome of a SIP MESSAGE: sent (2xx), failed, or received.
 */
public enum MessageStatus {
    SUCCESS,
    FAILURE,
    INCOMING
}
