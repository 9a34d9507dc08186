/*
 * Pairs an alert message and timestamp with a reason parsed from its exact enum name.
 */
package com.selnevan.ello.analytics;

public final class ServiceAlert {
    public static enum AlertReason {
        TOO_MANY_REG_FAILURES, UNKNOWN_SIM, NOT_DEFAULT_APP_IN_VLR, AUDIO_PREP_ISSUE, STACK_HUNG, BLACK_LISTED, APP_EXPIRY, ENGINE_TIMEOUT
    }

    public String message;
    public AlertReason reason;
    public long timestamp;

    /**
     * reason must not be null, because equals is called on it. Text that matches none of the eight
     * names, including a name in a different letter case, leaves reason null.
     */
    public ServiceAlert(String message, String reason, long timestamp) {
        this.timestamp = timestamp;
        this.message = message;
        if (reason.equals("TOO_MANY_REG_FAILURES")) {
            this.reason = AlertReason.TOO_MANY_REG_FAILURES;
        } else if (reason.equals("UNKNOWN_SIM")) {
            this.reason = AlertReason.UNKNOWN_SIM;
        } else if (reason.equals("NOT_DEFAULT_APP_IN_VLR")) {
            this.reason = AlertReason.NOT_DEFAULT_APP_IN_VLR;
        } else if (reason.equals("AUDIO_PREP_ISSUE")) {
            this.reason = AlertReason.AUDIO_PREP_ISSUE;
        } else if (reason.equals("STACK_HUNG")) {
            this.reason = AlertReason.STACK_HUNG;
        } else if (reason.equals("BLACK_LISTED")) {
            this.reason = AlertReason.BLACK_LISTED;
        } else if (reason.equals("APP_EXPIRY")) {
            this.reason = AlertReason.APP_EXPIRY;
        } else if (reason.equals("ENGINE_TIMEOUT")) {
            this.reason = AlertReason.ENGINE_TIMEOUT;
        }
    }
}
