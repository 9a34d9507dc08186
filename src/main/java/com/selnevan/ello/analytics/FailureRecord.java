/*
 * Plain holder for one failure: a name, message, detail text and fatal flag, with FailureType
 * listing kinds of failure.
 */
package com.selnevan.ello.analytics;

public final class FailureRecord {
	public String name;
	public String message;
	public String detail;
	public boolean fatal;

	public static enum FailureType {
		BROADCAST_INTENT_FAILURE, MESSAGE_DB_FORMAT, REFLECTION_METHOD, DUAL_SIM_OUTGOING_CALL_INTENT
	}

	public FailureRecord(String name, String message, String detail, boolean fatal) {
		this.name = name;
		this.message = message;
		this.detail = detail;
		this.fatal = fatal;
	}
}
