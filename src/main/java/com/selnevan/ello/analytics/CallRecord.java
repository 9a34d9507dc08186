/*
 * Holds one call's details and parses the status and direction text into enum values.
 */
package com.selnevan.ello.analytics;

public final class CallRecord {
	public static enum CallStatus {
		NORMAL, HANDOVER, FAILED, ABNORMAL, INVITE_TIMEOUT
	}

	public static enum CallDirection {
		MO, MT, USSD, THREE_WC
	}

	public String recordId;
	public long startTime;
	public long endTime;
	public int attemptCount;
	public int retryCount;
	public int errorCode;
	public int resultCode;
	public String callerNumber;
	public String calleeNumber;
	public String network;
	public String subscriberId;
	public CallStatus status;
	public CallDirection direction;
	public Boolean emergency;
	public Boolean roaming;
	public long connectTime;
	public String imei;
	public String location;

	/**
	 * inviteAttempt is stored in attemptCount, reinviteAttempt in retryCount and result in
	 * resultCode. roaming and emergency become true only for the text "true" in any letter case;
	 * any other value, null included, gives false.
	 */
	public CallRecord(String recordId, long startTime, long endTime, int inviteAttempt, int reinviteAttempt, int errorCode,
			String status, long connectTime, String direction, String callerNumber, String calleeNumber, String network,
			String subscriberId, String emergency, String roaming, int result, String imei, String location) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.attemptCount = inviteAttempt;
		this.retryCount = reinviteAttempt;
		this.errorCode = errorCode;
		this.resultCode = result;
		this.callerNumber = callerNumber;
		this.calleeNumber = calleeNumber;
		this.network = network;
		this.roaming = Boolean.valueOf(roaming);
		this.emergency = Boolean.valueOf(emergency);
		this.connectTime = connectTime;
		this.recordId = recordId;
		this.subscriberId = subscriberId;
		this.imei = imei;
		this.location = location;

		// Status and direction must not be null, because equals is called on them. Matching is
		// exact and case-sensitive, so text such as "normal" or an unknown word leaves the field
		// null instead of throwing.
		if (status.equals("NORMAL")) {
			this.status = CallStatus.NORMAL;
		} else if (status.equals("HANDOVER")) {
			this.status = CallStatus.HANDOVER;
		} else if (status.equals("FAILED")) {
			this.status = CallStatus.FAILED;
		} else if (status.equals("ABNORMAL")) {
			this.status = CallStatus.ABNORMAL;
		} else if (status.equals("INVITE_TIMEOUT")) {
			this.status = CallStatus.INVITE_TIMEOUT;
		}
		if (direction.equals("MO")) {
			this.direction = CallDirection.MO;
		} else if (direction.equals("MT")) {
			this.direction = CallDirection.MT;
		} else if (direction.equals("USSD")) {
			this.direction = CallDirection.USSD;
		} else if (direction.equals("THREE_WC")) {
			this.direction = CallDirection.THREE_WC;
		}
	}
}
