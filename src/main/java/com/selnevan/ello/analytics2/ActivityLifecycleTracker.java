/*
 * Adds up foreground time per day and counts visits that begin after a gap in use.
 * onActivityResumed stores the resume time and, when more than 10 whole seconds have passed since
 * the last pause, logs a visit. onActivityPaused adds the time since that resume to today's
 * "totals/session/duration" row, creating the row if it is missing. The two static timestamps are
 * shared by all activities, so a quick switch from one activity to the next does not count as a
 * new visit.
 */
package com.selnevan.ello.analytics2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.RecordInfo;
import com.selnevan.ello.provider.ProviderUtil;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks
{
	/**
	 * Set on each pause and read on the next resume; while it is 0, the first resume always counts
	 * as a visit.
	 */
	static long pauseTime = 0;
	static long resumeTime = 0;

	@Override
	public final void onActivityCreated(final Activity activity, final Bundle bundle)
	{
		
	}
	@Override
	public final void onActivityDestroyed(final Activity activity)
	{

	}

	@Override
	public final void onActivityPaused(Activity activity)
	{
		final long pauseAt = System.currentTimeMillis();
		// Milliseconds this activity was in the foreground, e.g. resumed at 1000 and paused at
		// 6500 gives 5500.
		final long duration = pauseAt - resumeTime;
		DebugLog.logInfo("SmartChat:AnalyticsLogger", "Enter logAppDuration(); duration in ms: " + duration + "; seconds: " + String.format("%.3f", (double)duration/1000.0));

		RecordInfo tracker = ProviderUtil.getTodaysTracker(NgnAppInfo.getContext(), "totals", "session", "duration");

		if (null == tracker)
		{
			tracker = new RecordInfo();
			tracker.title = "totals";
			tracker.subtitle = "session";
			tracker.summary = "duration";
			tracker.rate = duration;
			tracker.label = "milliseconds";
			tracker.createdAt = System.currentTimeMillis();
			ProviderUtil.insertTracker2(NgnAppInfo.getContext(), tracker);
		}
		else
		{
			// The duration adds to the existing total, so the row holds the day's total
			// milliseconds across all pauses.
			tracker.rate = tracker.rate + duration;
			ProviderUtil.updateTrackerById2(NgnAppInfo.getContext(), tracker);
		}
		pauseTime = pauseAt;
	}

	@Override
	public final void onActivityResumed(Activity activity)
	{
		final long resumeAt = System.currentTimeMillis();
		final long timeDiff = resumeAt - pauseTime;

		// Integer division: a gap of 10999 ms gives 10 and logs no visit; a gap of 11000 ms or
		// more gives 11 or more and logs one.
		if (timeDiff/1000 > 10)
		{
			AnalyticsLogger.logAppVisit2();
		}
		resumeTime = resumeAt;
	}

	@Override
	public final void onActivitySaveInstanceState(final Activity activity, final Bundle bundle)
	{

	}
	@Override
	public final void onActivityStarted(final Activity activity)
	{

	}
	@Override
	public final void onActivityStopped(final Activity activity)
	{

	}
}
