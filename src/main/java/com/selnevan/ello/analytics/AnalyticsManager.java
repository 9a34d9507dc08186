/*
 * Provides static date helpers for today's midnight, yesterday's midnight and yesterday's last
 * millisecond, and schedules a daily alarm through IxvoliaTimerHandler. An instance also keeps a
 * list of EventLogger listeners. It forwards session starts, events and session stops to each of
 * them in the order they were added.
 */
package com.selnevan.ello.analytics;

import android.app.Application;
import android.content.Context;

import com.selnevan.ello.analytics2.ActivityLifecycleTracker;
import com.selnevan.ello.analytics2.AnalyticsDispatchTask;
import com.selnevan.ello.analytics2.EventLogger;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.debug.DebugLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public final class AnalyticsManager {
	// Log tag
	private static String TAG = "SmartChat:AnalyticsService";
	/**
	 * Instance state, not static, so each AnalyticsManager dispatches only to listeners added to
	 * it. Duplicates are kept and receive each call twice.
	 */
	List<EventLogger> listeners = new ArrayList<EventLogger>();

	public final static void dispatchAnalyticsTask() {
		DebugLog.logInfo(TAG, "Enter dispatchAnalyticsTask");
		AnalyticsDispatchTask task = new AnalyticsDispatchTask();
		task.execute(new String[0]);
	}

	/**
	 * Registers a new ActivityLifecycleTracker on the app on every call, then hands the computed
	 * alarm time to IxvoliaTimerHandler.
	 */
	public final static void scheduleAnalyticsAlarm(Application app) {
		app.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());

		// Schedule the analytics alarm for 00:30 today plus a random minute.
		DebugLog.logDebug(TAG, "setAnalyticsAlarm AlarmEvent");
		Calendar calendar = getMidnightCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 30);
		calendar.set(Calendar.SECOND, 0);

		// random minute between 0 and 59
		Random r = new Random();
		// nextInt(60) gives 0 to 59, so the alarm lands between 00:30 and 01:29 of the current
		// day; a draw of 17, for example, gives 00:47.
		int month = r.nextInt(60);
		if (month < 0)
			month = month * -1;
		calendar.add(Calendar.MINUTE, month);

		long alarmTimeMillis = calendar.getTimeInMillis();
		IxvoliaTimerHandler.getInstance().manageAnalyticsAlarm(alarmTimeMillis);
	}

	/**
	 * Setting HOUR to 0 together with AM_PM to AM yields hour 0 of today, so the result is the
	 * start of the current day in the default time zone.
	 */
	public final static Calendar getMidnightCalendar() {
		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		now.set(Calendar.AM_PM, Calendar.AM);

		return now;
	}

	public final static Calendar getYesterdayMidnightCalendar() {
		Calendar midnight = AnalyticsManager.getMidnightCalendar();
		midnight.add(Calendar.DATE, -1);

		return midnight;
	}

	/**
	 * Moves yesterday's midnight to 23:59:59.999 of that same day, the last millisecond before
	 * today's midnight.
	 */
	public final static Calendar getYesterdayEndCalendar() {
		Calendar midnight = AnalyticsManager.getYesterdayMidnightCalendar();
		midnight.set(Calendar.HOUR_OF_DAY, 23);
		midnight.set(Calendar.MINUTE, 59);
		midnight.set(Calendar.SECOND, 59);
		midnight.set(Calendar.MILLISECOND, 999);

		return midnight;
	}

	public final void dispatchStart(Context context) {
		for (EventLogger listener : listeners) {
			listener.startSession(context);
		}
	}

	public final void dispatchEvent(String... paramVarArgs) {
		for (EventLogger listener : listeners) {
			listener.logEvent(paramVarArgs);
		}
	}

	public final boolean addListener(EventLogger listener) {
		listeners.add(listener);

		return true;
	}

	public final void dispatchStop(Context context) {
		for (EventLogger listener : listeners) {
			listener.endSession(context);
		}
	}
}
