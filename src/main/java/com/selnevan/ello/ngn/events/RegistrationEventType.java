package com.selnevan.ello.ngn.events;

/**
 * What happened to the registration to the IMS.
 */
public enum RegistrationEventType {
    REGISTRATION_INPROGRESS,
    REGISTRATION_OK,
    REGISTRATION_NOK,
    UNREGISTRATION_INPROGRESS,
    UNREGISTRATION_OK
}
