package com.selnevan.ello.analytics;

import android.content.Context;

import com.selnevan.ello.analytics2.FlurryEventLogger;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.RecordInfo;
import com.selnevan.ello.provider.ProviderUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the app's usage as the daily "totals"/"session" tracker rows that AnalyticsDispatchTask
 * sums up and posts every night, and sends the few one-off events straight to the event logger.
 */
public final class AnalyticsUtil
{
	private static final String TAG = "SmartChat:AnalyticsUtil";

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

	/** Adds amount to today's tracker row of this summary, creating the row on its first use. */
	private static void count(String summary, double amount) {
		Context context = NgnAppInfo.getContext();
		RecordInfo tracker = ProviderUtil.getTodaysTracker(context, "totals", "session", summary);
		if (tracker == null) {
			tracker = new RecordInfo("totals", "session", summary);
			tracker.rate = amount;
			tracker.label = "count";
			tracker.createdAt = System.currentTimeMillis();
			ProviderUtil.insertTracker2(context, tracker);
		} else {
			tracker.rate += amount;
			ProviderUtil.updateTrackerById2(context, tracker);
		}
		DebugLog.logDebug(TAG, "count " + summary + " += " + amount);
	}

	private static void event(String... fields) {
		getManager().dispatchEvent(fields);
	}

	public static void startFlurrySession() {
		getManager().dispatchStart(NgnAppInfo.getContext());
	}

	public static void onStartUp(int networkType) {
		count("visits", 1);
	}

	public static void onNewDay() {
		AnalyticsManager.dispatchAnalyticsTask();
	}

	public static void onTerminateApp(String fatal, ServiceAlert.AlertReason reason) {
		event("servicealert", reason.name(), fatal);
	}

	public static void countSms(MessageDirection direction, int networkType) {
		count("sms", 1);
		if (direction == MessageDirection.MO) {
			count("wifimo", 1);
		}
	}

	public static void countCellularMms(MessageDirection direction) {
		count("mms", 1);
	}

	/** A registration starts (RUNNING or SUCCESS) or fails; returns the event id of a running one. */
	public static long onRegistrationEvent(RegistrationModel.RegistrationStatus status, boolean roaming, int networkType) {
		if (status == RegistrationModel.RegistrationStatus.FAILURE) {
			event("registration", "failure", roaming ? "roaming" : "home");
			return 0;
		}
		count("regrcs", 1);
		return newEventId();
	}

	public static void onDeRegistrationEvent2(long registrationId, RegistrationModel.RegistrationStatus status) {
		long duration = elapsed(registrationId);
		if (duration > 0) {
			count("wifiactive", duration);
		}
	}

	public static void onWiFiEstablished(int networkType) {
		count("wifiap", 1);
	}

	public static void onNetworkDisconnected(int networkType) {
		event("network", "disconnected", String.valueOf(networkType));
	}

	public static long onCallStarted(CallRecord.CallDirection direction, boolean notDefaultApp, int networkType, int simSlot) {
		count(direction == CallRecord.CallDirection.USSD ? "cs" : "voip", 1);
		return newEventId();
	}

	public static void onCallEnd2(long callId, String reason, int packetLoss, int jitter) throws RecordException {
		if (!startTimes.containsKey(callId)) {
			throw new RecordException("No running call " + callId);
		}
		count("duration", elapsed(callId));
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
		count("hold", 1);
	}

	public static void onConfCallEnd(String reason, String callId, int packetLoss, int jitter) throws RecordException {
		if (callId == null) {
			throw new RecordException("No conference call");
		}
		count("conference", 1);
	}

	public static void onConfCallRemoved(String reason, String number, int simSlot, int simState) throws RecordException {
		if (number == null) {
			throw new RecordException("No conference member");
		}
		count("confremoved", 1);
	}

	public static void uploadDeviceInfoEvent(FailureRecord.FailureType type, String detail) {
		event("failure", type.name(), detail);
	}

	public static void uploadInitialReports() {
		event("initial", android.os.Build.MANUFACTURER, android.os.Build.MODEL);
	}

	public static void uploadPeriodicRegistration(boolean pluggedIn, boolean screenOn, int expiry, boolean roaming) {
		count("periodicreg", 1);
	}

	public static void uploadWifiUsage() {
		event("usage", "wifi");
	}

	public static void uploadMobileUsage() {
		event("usage", "mobile");
	}
}
