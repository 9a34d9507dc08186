/*
 * Keeps per-day counters in trackers read and written through ProviderUtil, each keyed by title
 * "totals", subtitle "session" and a tag such as "sms", "mms", "cs", "voip" or "visits". Each
 * private helper fetches today's tracker for its tag. It inserts a new one when none exists and
 * otherwise changes a counter and writes the record back by id. The rate field counts single
 * events logged by this app, while scale adds up counts passed in by callers together with an
 * updatedAt timestamp. The public getters read that timestamp back, never earlier than today's
 * midnight.
 */
package com.selnevan.ello.analytics;

import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.RecordInfo;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.debug.DebugLog;

public final class AnalyticsLogger {

	public final static void logAppMoSms2() {
		DebugLog.logInfo("SmartChat:AnalyticsLogger", "Enter logAppMoSms()");
		logAppMo2("sms");
	}

	public final static void logAllMoSms2(int count, long when) {
		DebugLog.logInfo("SmartChat:AnalyticsLogger", "Enter logAllMoSms(). Add to total sms: " + count);
		logAllMo2("sms", count, when);
	}

	/**
	 * Adds one to rate for the tag. A new tracker starts at 1.0 with label "visits", so the first
	 * call of the day already counts. Unlike the other helpers, it builds the record through the
	 * three-argument RecordInfo constructor.
	 */
	private static void logAppPlusOne(String tag) {
		DebugLog.logInfo("SmartChat:AnalyticsLogger", "Enter logAppPlus1()");
		RecordInfo tracker = ProviderUtil.getTodaysTracker(NgnAppInfo.getContext(), "totals", "session", tag);
		if (tracker == null) {
			tracker = new RecordInfo("totals", "session", tag);
			tracker.rate = 1.0;
			tracker.label = "visits";
			tracker.createdAt = System.currentTimeMillis();
			ProviderUtil.insertTracker2(NgnAppInfo.getContext(), tracker);
		} else {
			tracker.rate += 1.0;
			ProviderUtil.updateTrackerById2(NgnAppInfo.getContext(), tracker);
		}
	}

	/**
	 * Adds count to scale and stores updatedAt, leaving rate alone. A new tracker starts with rate
	 * 0.0 and scale equal to count, so calls with 3 and then 2 on one day leave scale at 5.0.
	 * updatedAt is the caller's value, not the current time, and getLatestMoDatetime2 reads it
	 * back later.
	 */
	private static void logAllMo2(String tag, int count, long updatedAt) {
		DebugLog.logInfo("SmartChat:AnalyticsLogger", "Enter logAllMo()");
		RecordInfo tracker = ProviderUtil.getTodaysTracker(NgnAppInfo.getContext(), "totals", "session", tag);
		if (tracker == null) {
			tracker = new RecordInfo();
			tracker.title = "totals";
			tracker.subtitle = "session";
			tracker.summary = tag;
			tracker.rate = 0.0;
			tracker.label = "appmessages";
			tracker.scale = count;
			tracker.tag = "allmessages";
			tracker.createdAt = System.currentTimeMillis();
			tracker.updatedAt = updatedAt;
			ProviderUtil.insertTracker2(NgnAppInfo.getContext(), tracker);
		} else {
			tracker.scale += (double) count;
			tracker.updatedAt = updatedAt;
			ProviderUtil.updateTrackerById2(NgnAppInfo.getContext(), tracker);
		}
	}

	public final static long getLatestSmsDatetime2() {
		DebugLog.logInfo("SmartChat:AnalyticsLogger", "Enter getLatestSmsDatetime()");
		return getLatestMoDatetime2("sms");
	}

	public final static void logAllMoMms2(int count, long when) {
		DebugLog.logInfo("SmartChat:AnalyticsLogger", "Enter logAllMoMms(). Add to total mms: " + count);
		logAllMo2("mms", count, when);
	}

	/**
	 * Adds one to rate for an event made in this app. A new tracker starts at rate 1.0 and scale
	 * 0.0, so it can share one record with logAllMo2 for the same tag without changing the totals.
	 */
	private static void logAppMo2(String tag) {
		DebugLog.logInfo("SmartChat:AnalyticsLogger", "Enter logAppMo()");
		RecordInfo tracker = ProviderUtil.getTodaysTracker(NgnAppInfo.getContext(), "totals", "session", tag);
		if (tracker == null) {
			tracker = new RecordInfo();
			tracker.title = "totals";
			tracker.subtitle = "session";
			tracker.summary = tag;
			tracker.rate = 1.0;
			tracker.label = "appmessages";
			tracker.scale = 0.0;
			tracker.tag = "allmessages";
			tracker.createdAt = System.currentTimeMillis();
			ProviderUtil.insertTracker2(NgnAppInfo.getContext(), tracker);
		} else {
			tracker.rate += 1.0;
			ProviderUtil.updateTrackerById2(NgnAppInfo.getContext(), tracker);
		}
	}

	public final static void logAppMoMms2() {
		DebugLog.logInfo("SmartChat:AnalyticsLogger", "Enter logAppMoMms()");
		logAppMo2("mms");
	}

	public final static void logAllMoCs2(int count, long when) {
		DebugLog.logInfo("SmartChat:AnalyticsLogger", "Enter logAllMoCs(). Add to total cs: " + count);
		logAllMo2("cs", count, when);
	}

	/**
	 * Counts the same way as logAppMo2, but a new tracker gets no scale or tag values here.
	 */
	private static void logAppOnlyMo2(String tag) {
		DebugLog.logInfo("SmartChat:AnalyticsLogger", "Enter logAppOnlyMo()");
		RecordInfo tracker = ProviderUtil.getTodaysTracker(NgnAppInfo.getContext(), "totals", "session", tag);
		if (tracker == null) {
			tracker = new RecordInfo();
			tracker.title = "totals";
			tracker.subtitle = "session";
			tracker.summary = tag;
			tracker.rate = 1.0;
			tracker.label = "appmessages";
			tracker.createdAt = System.currentTimeMillis();
			ProviderUtil.insertTracker2(NgnAppInfo.getContext(), tracker);
		} else {
			tracker.rate += 1.0;
			ProviderUtil.updateTrackerById2(NgnAppInfo.getContext(), tracker);
		}
	}

	public final static long getLatestMmsDatetime2() {
		DebugLog.logInfo("SmartChat:AnalyticsLogger", "Enter getLatestMmsDatetime()");
		return getLatestMoDatetime2("mms");
	}

	/**
	 * Returns the later of today's midnight and the tracker's updatedAt. With no tracker for
	 * today, or one whose updatedAt is 0, the result is midnight, so the value never falls before
	 * the start of the current day.
	 */
	private static long getLatestMoDatetime2(String tag) {
		DebugLog.logInfo("SmartChat:AnalyticsLogger", "Enter getLatestMoDatetime()");
		long latest = AnalyticsManager.getMidnightCalendar().getTimeInMillis();
		RecordInfo tracker = ProviderUtil.getTodaysTracker(NgnAppInfo.getContext(), "totals", "session", tag);
		if (tracker != null) {
			latest = Math.max(latest, tracker.updatedAt);
		}
		return latest;
	}

	public final static void logAppMoCs2() {
		DebugLog.logInfo("SmartChat:AnalyticsLogger", "Enter logAppMoCs()");
		logAppMo2("cs");
	}

	public final static long getLatestCsDatetime2() {
		DebugLog.logInfo("SmartChat:AnalyticsLogger", "Enter getLatestCsDatetime()");
		return getLatestMoDatetime2("cs");
	}

	/**
	 * One call bumps rate on two trackers, "voip" and "voipmt".
	 */
	public final static void logAppMtVoip2() {
		DebugLog.logInfo("SmartChat:AnalyticsLogger", "Enter logAppMtVoip()");
		logAppOnlyMo2("voip");
		logAppOnlyMo2("voipmt");
	}

	public final static void logAppVisit2() {
		DebugLog.logInfo("SmartChat:AnalyticsLogger", "Enter logAppVisit()");
		logAppPlusOne("visits");
	}

	public final static void logAppRegister2() {
		DebugLog.logInfo("SmartChat:AnalyticsLogger", "Enter logAppRegister()");
		logAppPlusOne("regrcs");
	}
}
