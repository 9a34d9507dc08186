package com.selnevan.ello.ngn.events;

/**
 * What happened to a subscription (SUBSCRIBE dialog) or its NOTIFY requests.
 */
public enum SubscriptionEventType {
    SUBSCRIPTION_INPROGRESS,
    SUBSCRIPTION_OK,
    SUBSCRIPTION_NOK,
    UNSUBSCRIPTION_INPROGRESS,
    UNSUBSCRIPTION_OK,
    INCOMING_NOTIFY
}
