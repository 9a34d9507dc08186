package com.selnevan.ello.ngn.model;

/**
 * The kind of change a database update broadcast reports. Receivers get the ordinal, so the order
 * of the constants is part of the broadcast.
 */
public enum DbAction {
    INSERT,
    UPDATE,
    DELETE,
    BULK
}
