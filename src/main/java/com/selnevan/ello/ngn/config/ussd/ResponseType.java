package com.selnevan.ello.ngn.config.ussd;

/**
 * The phase of a USSD session a response belongs to; sent with the USSD response broadcast as a
 * Serializable extra.
 */
public enum ResponseType {
    Success,
    Failure,
    Intermediate
}
