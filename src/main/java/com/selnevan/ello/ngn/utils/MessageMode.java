package com.selnevan.ello.ngn.utils;

/**
 * Modes reported with messaging and USSD events.
 */
public final class MessageMode {

    private MessageMode() {
    }

    /**
     * The kind of database change a broadcast reports; receivers get the ordinal, in the same order
     * as com.selnevan.ello.ngn.model.DbAction.
     */
    public enum DbAction {
        INSERT,
        UPDATE,
        DELETE,
        BULK
    }

    /** The phase of a USSD session a response belongs to; sent as a Serializable extra. */
    public enum UssdPhase {
        Success,
        Failure,
        Intermediate
    }
}
