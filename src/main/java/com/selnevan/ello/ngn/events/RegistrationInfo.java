package com.selnevan.ello.ngn.events;

/**
 * The own contact's state read from a reg-event NOTIFY (application/reginfo+xml).
 */
public class RegistrationInfo {
    /** The contact's state, e.g. "active" or "terminated". */
    public String state;
    /** The contact's event, e.g. "registered", "shortened" or "deactivated". */
    public String event;
    /** The registration's state. */
    public String registrationState;
    /** Seconds until the contact expires. */
    public int expires;
    public int code;
}
