package com.selnevan.ello.ngn.utils;

/**
 * Modes reported with messaging events.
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
}
