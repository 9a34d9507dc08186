/*
 * Holds the state of one registration attempt. It is built mostly from string arguments, with
 * times kept as long values and the status parsed into RegistrationStatus.
 */
package com.selnevan.ello.analytics;

import com.selnevan.ello.debug.DebugLog;

public final class RegistrationModel {
	public long createdAt;
	public long updatedAt;
	public int attempts;
	public Boolean registered;
	public long expiresAt;
	public String deviceId;
	public String carrier;
	public String countryCode;
	public String phoneNumber;
	public String token;
	public RegistrationStatus status;

	public static enum RegistrationStatus {
		SUCCESS, FAILURE, RUNNING, CRASH
	}

	/**
	 * registered is true only for "true" in any case. status must not be null; "RUNNING" is stored
	 * as RUNNING, and an unknown string leaves status null. Every branch logs the same status text
	 * again.
	 */
	public RegistrationModel(long createdAt, long updatedAt, int attempts, String registered, String status, String deviceId,
			long expiresAt, String carrier, String countryCode, String phoneNumber, String token) {
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.attempts = attempts;
		this.registered = Boolean.valueOf(registered);
		this.expiresAt = expiresAt;
		this.deviceId = deviceId;
		this.carrier = carrier;
		this.countryCode = countryCode;
		this.phoneNumber = phoneNumber;
		this.token = token;

		// This first line runs before any matching, so status text that matches no value still
		// reaches the log.
		DebugLog.logInfo("SmartChat:RegistrationModel", "Status: " + status);
		if (status.equals("SUCCESS")) {
			DebugLog.logInfo("SmartChat:RegistrationModel", "Status: " + status);
			this.status = RegistrationStatus.SUCCESS;
		} else if (status.equals("FAILURE")) {
			DebugLog.logInfo("SmartChat:RegistrationModel", "Status: " + status);
			this.status = RegistrationStatus.FAILURE;
		} else if (status.equals("RUNNING")) {
			DebugLog.logInfo("SmartChat:RegistrationModel", "Status: " + status);
			this.status = RegistrationStatus.RUNNING;
		} else if (status.equals("CRASH")) {
			DebugLog.logInfo("SmartChat:RegistrationModel", "Status: " + status);
			this.status = RegistrationStatus.CRASH;
		}
	}
}
