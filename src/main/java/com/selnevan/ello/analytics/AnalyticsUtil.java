package com.selnevan.ello.analytics;

import com.selnevan.ello.analytics2.FlurryEventLogger;
import com.selnevan.ello.ngn.NgnAppInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends what its callers report to the event logger. The daily "totals"/"session" tracker rows
 * that AnalyticsDispatchTask posts every night are kept by the app's own counters, not here.
 */
public final class AnalyticsUtil
{
	public static enum MessageDirection {
		MO, MT
	}

	public static enum CallOrigin {
		MO, MT
	}

	private static AnalyticsManager manager;
	/** Start times of the calls and registrations still running, by event id. */
	private static final Map<Long, Long> startTimes = new HashMap<Long, Long>();
	private static long lastEventId = 0;

	private AnalyticsUtil() {
	}

	private static synchronized AnalyticsManager getManager() {
		if (manager == null) {
			manager = new AnalyticsManager();
			manager.addListener(new FlurryEventLogger(NgnAppInfo.getContext().getPackageName()));
		}
		return manager;
	}

	private static synchronized long newEventId() {
		long id = System.currentTimeMillis();
		if (id <= lastEventId) {
			id = lastEventId + 1;
		}
		lastEventId = id;
		startTimes.put(id, id);
		return id;
	}

	private static synchronized long elapsed(long eventId) {
		Long start = startTimes.remove(eventId);
		return start == null ? 0 : System.currentTimeMillis() - start;
	}

	private static void event(String... fields) {
		getManager().dispatchEvent(fields);
	}

	public static void startFlurrySession() {
		getManager().dispatchStart(NgnAppInfo.getContext());
	}

	public static void onStartUp(int networkType) {
		event("startup", String.valueOf(networkType));
	}

	public static void onNewDay() {
		AnalyticsManager.dispatchAnalyticsTask();
	}

	public static void onTerminateApp(String fatal, ServiceAlert.AlertReason reason) {
		event("servicealert", reason.name(), fatal);
	}

	public static void countSms(MessageDirection direction, int networkType) {
		event("sms", direction.name(), String.valueOf(networkType));
	}

	public static void countCellularMms(MessageDirection direction) {
		event("mms", direction.name(), "cellular");
	}

	/** A registration starts (RUNNING or SUCCESS) or fails; returns the event id of a running one. */
	public static long onRegistrationEvent(RegistrationModel.RegistrationStatus status, boolean roaming, int networkType) {
		event("registration", status.name(), roaming ? "roaming" : "home");
		return status == RegistrationModel.RegistrationStatus.FAILURE ? 0 : newEventId();
	}

	public static void onDeRegistrationEvent2(long registrationId, RegistrationModel.RegistrationStatus status) {
		long duration = elapsed(registrationId);
		if (duration > 0) {
			event("deregistration", status.name(), String.valueOf(duration));
		}
	}

	public static void onWiFiEstablished(int networkType) {
		event("network", "established", String.valueOf(networkType));
	}

	public static void onNetworkDisconnected(int networkType) {
		event("network", "disconnected", String.valueOf(networkType));
	}

	public static long onCallStarted(CallRecord.CallDirection direction, boolean notDefaultApp, int networkType, int simSlot) {
		event("call", direction.name(), String.valueOf(networkType));
		return newEventId();
	}

	public static void onCallEnd2(long callId, String reason, int packetLoss, int jitter) throws RecordException {
		if (!startTimes.containsKey(callId)) {
			throw new RecordException("No running call " + callId);
		}
		event("callend", reason, String.valueOf(elapsed(callId)));
	}

	public static void onCallFailed(String message, int reason, CallRecord.CallDirection direction) {
		event("callfailed", direction == null ? "" : direction.name(), String.valueOf(reason));
	}

	public static void onCallHandOverFailed(long callId) throws RecordException {
		if (!startTimes.containsKey(callId)) {
			throw new RecordException("No running call " + callId);
		}
		event("handover", "failed");
	}

	public static void onCallHold(long callId) throws RecordException {
		if (!startTimes.containsKey(callId)) {
			throw new RecordException("No running call " + callId);
		}
		event("hold");
	}

	public static void onConfCallEnd(String reason, String callId, int packetLoss, int jitter) throws RecordException {
		if (callId == null) {
			throw new RecordException("No conference call");
		}
		event("conference", reason);
	}

	public static void onConfCallRemoved(String reason, String number, int simSlot, int simState) throws RecordException {
		if (number == null) {
			throw new RecordException("No conference member");
		}
		event("confremoved", reason);
	}

	public static void uploadDeviceInfoEvent(FailureRecord.FailureType type, String detail) {
		event("failure", type.name(), detail);
	}

	public static void uploadInitialReports() {
		event("initial", android.os.Build.MANUFACTURER, android.os.Build.MODEL);
	}

	public static void uploadPeriodicRegistration(boolean pluggedIn, boolean screenOn, int expiry, boolean roaming) {
		event("periodicreg", roaming ? "roaming" : "home", String.valueOf(expiry));
	}

	public static void uploadWifiUsage() {
		event("usage", "wifi");
	}

	public static void uploadMobileUsage() {
		event("usage", "mobile");
	}
}
