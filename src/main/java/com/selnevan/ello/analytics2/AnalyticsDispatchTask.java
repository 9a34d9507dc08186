/*
 * Reads yesterday's tracker rows, builds daily summary metrics from them, and sends them as events
 * through the shared AnalyticsManager to the Flurry event logger registered with it.
 * doInBackground sets the user id and starts dispatch. Only when isActiveUser finds activity
 * yesterday does it post the raw rows, then group, VoIP, RCS, average-duration, social and Wi-Fi
 * metrics. It then stops dispatch and deletes old rows whether or not anything was posted. Most
 * derived metrics follow one pattern: look up yesterday's row by its summary, insert it dated at
 * yesterday midnight or overwrite its rate, and post it only while endTime is below 1, so each one
 * is sent once.
 */
package com.selnevan.ello.analytics2;

import android.content.Context;
import android.os.AsyncTask;

import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsManager;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.RecordInfo;
import com.selnevan.ello.provider.ProviderUtil;

import java.util.Calendar;
import java.util.List;

public final class AnalyticsDispatchTask extends AsyncTask
{
	private static final String appName = NgnAppInfo.getCustomName();
	/**
	 * Static, so every task instance dispatches through the same manager and logger; the static
	 * block registers the logger once, when the class loads.
	 */
	static AnalyticsManager counter = new AnalyticsManager();
	
	static EventLogger logger = new FlurryEventLogger(appName);

	//Cache the result of determining activity or no activity. 
	private Boolean hasActivity = null;

	// Register the event logger with the manager
	static
	{
		counter.addListener(logger);
	}
	
	/**
	 * Sends only the title, subtitle and summary. The rate goes no further than the stored row and
	 * the debug log. Stamping endTime with the current time and saving the row makes later runs
	 * skip it; if endTime is already set, nothing is sent or saved.
	 */
	private static void postEvent(Context context, RecordInfo tracker)
	{
		if (tracker.endTime <= 0)
		{
			counter.dispatchEvent(tracker.title, tracker.subtitle, tracker.summary);
			tracker.endTime = System.currentTimeMillis();
			ProviderUtil.updateTrackerById2(context, tracker);
			logEvent(tracker);
		}
	}

	/**
	 * Posts yesterday's raw rows whose summary is in the fixed list or starts with "social-". Rows
	 * with a non-empty tag send three events (summary, summary+"all", summary+"pct") and only when
	 * scale > 0. Untagged rows send one event.
	 */
	private static void postEvents(Context context, List<RecordInfo> trackerList)
	{
		DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "enter doAutoLog()");
		DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "Number of analytics to post: " + trackerList.size());

		boolean postEvent = false;

		for (RecordInfo tracker: trackerList)
		{
			// Reset for each row so one match does not carry over to the next row.
			postEvent = false;

			// A null summary never matches; "social-abc" matches through the prefix and
			// "socialall" through the list.
			if (tracker.summary != null &&
					("cs".equals(tracker.summary) ||
							"duration".equals(tracker.summary) ||
							"mms".equals(tracker.summary) ||
							"rcs".equals(tracker.summary) ||
							"sms".equals(tracker.summary) ||
							"visits".equals(tracker.summary) ||
							"voip".equals(tracker.summary) ||
							"socialall".equals(tracker.summary) ||
							tracker.summary.startsWith("social-")))
			{
				postEvent = true;
			}

			// An endTime of 0 or less marks a row that has not yet been posted.
			if (postEvent && tracker.endTime <= 0)
			{
				if (tracker.tag != null && tracker.tag.length() > 0)
				{
					if (tracker.scale > 0)
					{
						counter.dispatchEvent(tracker.title, tracker.subtitle, tracker.summary);
						counter.dispatchEvent(tracker.title, tracker.subtitle, tracker.summary + "all");
						double percent = 0;

						if (!(tracker.scale > 0.0))
						{
							DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "Val2 !> zero!");
						}
						else
						{
							percent = tracker.rate / tracker.scale * 100.0;
						}
						
						counter.dispatchEvent(tracker.title, tracker.subtitle, tracker.summary + "pct");
						logEvent(tracker);
					}
				}
				else
				{
					counter.dispatchEvent(tracker.title, tracker.subtitle, tracker.summary);
					logEvent(tracker);
				}
				// Every matching unposted row is stamped, including tagged rows with scale <= 0 that sent
				// nothing.
				tracker.endTime = System.currentTimeMillis();
				int rows = ProviderUtil.updateTrackerById2(context, tracker);
				DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "Tracker row marked as posted. id: " + tracker.status + ", affected rows: " + rows);
			}
		}
	}

	/**
	 * Writes to the debug log only; it does not send anything to the event logger.
	 */
	private static void logEvent(RecordInfo tracker)
	{
		DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "Logged event. " +
				", Id: " + tracker.status + 
				", Cat: " + tracker.title + 
				", Act: " + tracker.subtitle + 
				", Lbl: " + tracker.summary + 
				", Val1: " + tracker.rate + 
				", Val1Units: " + tracker.label +
				", Val2: " + tracker.scale + 
				", Val2Units: " + tracker.tag);
	}

	/**
	 * Works out once per task instance whether yesterday had activity: true when the first
	 * "visits" row or the first "regrcs" row in yesterday's range has a rate above 0. When true,
	 * it also makes sure a "totals/session/active" count row exists and posts it. Later calls from
	 * postVoipPercent and postRcsPercent return the cached value without querying again.
	 */
	private boolean isActiveUser(Context context)
	{
		if (hasActivity == null) {

			hasActivity = false;
			long yesterday = 0;
			long yesterdayEnd = 0;

			yesterday = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
			yesterdayEnd = AnalyticsManager.getYesterdayEndCalendar().getTimeInMillis();
			List<RecordInfo> visitList = ProviderUtil.getTrackersBetweenTimes(context, "totals", "session", "visits", yesterday, yesterdayEnd);

			// Only the first returned row is checked; a row with rate 0 counts as no activity.
			if (visitList != null && visitList.size() > 0 && visitList.get(0).rate > 0)
			{
				hasActivity = true;
			}

			yesterday = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
			yesterdayEnd = AnalyticsManager.getYesterdayEndCalendar().getTimeInMillis();
			List<RecordInfo> regList = ProviderUtil.getTrackersBetweenTimes(context, "totals", "session", "regrcs", yesterday, yesterdayEnd);

			if (regList != null && regList.size() > 0 && regList.get(0).rate > 0)
			{
				hasActivity = true;
			}

			if (hasActivity)
			{
				//this is an active user so post a count = 1
				yesterday = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
				yesterdayEnd = AnalyticsManager.getYesterdayEndCalendar().getTimeInMillis();
				List<RecordInfo> aList = ProviderUtil.getTrackersBetweenTimes(context, "totals", "session", "active", yesterday, yesterdayEnd);
				RecordInfo tracker = null;

				if (aList.size() <= 0)
				{
					tracker = new RecordInfo("totals", "session", "active");
					tracker.rate = 1;
					tracker.label = "count";
					// Dated at yesterday midnight so the row falls inside the range that later
					// lookups in this class query.
					tracker.createdAt = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
					tracker.status = ProviderUtil.insertTracker2(context, tracker);
				}
				else
				{
					tracker = aList.get(0);
					// The rate change is saved only through postEvent, so an active row that was
					// already posted is left as stored.
					tracker.rate = 1;
				}

				if (tracker != null && tracker.endTime < 1)
				{
					postEvent(context, tracker);
				}
			}

		}
		return hasActivity;
	}

	/**
	 * Posts a 0-or-100 VoIP figure for an active user: 100 when any of yesterday's rows has
	 * summary "voip" and a rate above 0, otherwise 0.
	 */
	private void postVoipPercent(Context context, List<RecordInfo> trackerList)
	{
		DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "enter doVoIPActiveUsersAnalytics()");
		boolean isActiveUser = isActiveUser(context);
		if (isActiveUser)
		{
			long yesterday = 0;
			long yesterdayEnd = 0;

			boolean eligible = false;

			for (RecordInfo tracker: trackerList)
			{
				if ("voip".equals(tracker.summary) && 0 < tracker.rate)
				{
					eligible = true;
				}
			}

			yesterday = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
			yesterdayEnd = AnalyticsManager.getYesterdayEndCalendar().getTimeInMillis();
			List<RecordInfo> voipList = ProviderUtil.getTrackersBetweenTimes(context, "totals", "session", "voippct", yesterday, yesterdayEnd);
			RecordInfo tracker;

			if (voipList.size() <= 0)
			{
				tracker = new RecordInfo("totals", "session", "voippct");
				tracker.rate = (eligible ? 100 : 0);
				tracker.label = "percent";
				tracker.scale = 0;
				tracker.tag = "";
				tracker.createdAt = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
				tracker.status = ProviderUtil.insertTracker2(context, tracker);
			}
			else
			{
				tracker = voipList.get(0);
				tracker.rate = (eligible ? 100 : 0);
			}

			if (tracker != null && tracker.endTime < 1)
			{
				postEvent(context, tracker);
			}
		}
	}

	/**
	 * Posts the share of yesterday's outgoing messages that were RCS. mms, sms, rcs and cs rates
	 * are summed as the total, and rcs alone as the part. Example: sms 6, mms 1, rcs 3 gives 3 /
	 * 10 * 100 = 30.0.
	 */
	private void postRcsPercent(Context context, List<RecordInfo> trackerList)
	{
		DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "enter doPctMsgsRCSAnalytics()");
		boolean isActiveUser = isActiveUser(context);

		if (isActiveUser)
		{
			long yesterday = 0;
			long yesterdayEnd = 0;

			double imOut = 0;
			double imOutApp = 0;
			double imOutPct = 0;
			for (RecordInfo tracker: trackerList)
			{
				if ("mms".equals(tracker.summary) ||
						"sms".equals(tracker.summary) ||
						"rcs".equals(tracker.summary) ||
						"cs".equals(tracker.summary))
				{
					imOut += tracker.rate;
				}

				if ("rcs".equals(tracker.summary))
				{
					imOutApp += tracker.rate;
				}
			}

			// With no outgoing messages the percentage stays 0 instead of dividing by zero.
			if (imOut != 0)
			{
				imOutPct = imOutApp / imOut * 100.0;
			}

			yesterday = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
			yesterdayEnd = AnalyticsManager.getYesterdayEndCalendar().getTimeInMillis();
			List<RecordInfo> msgPctList = ProviderUtil.getTrackersBetweenTimes(context, "totals", "session", "rcsoftotalpct", yesterday, yesterdayEnd);
			RecordInfo tracker;
			if (msgPctList.size() <= 0)
			{
				tracker = new RecordInfo("totals", "session", "rcsoftotalpct");
				tracker.rate = imOutPct;
				tracker.label = "percent";
				tracker.scale = 0;
				tracker.tag = "";
				tracker.createdAt = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
				tracker.status = ProviderUtil.insertTracker2(context, tracker);
			}
			else
			{
				tracker = msgPctList.get(0);
				tracker.rate = imOutPct;
			}

			if (tracker != null && tracker.endTime < 1)
			{
				postEvent(context, tracker);
			}
		}
	}

	/**
	 * Posts a count of 1 when any of yesterday's rows has a summary starting with "social-". It
	 * makes no activity check itself; doInBackground calls it only for active users.
	 */
	private static void postSocialUserCount(Context context, List<RecordInfo> trackerList)
	{
		long yesterday = 0;
		long yesterdayEnd = 0;
		DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "enter doSocialUserCount()");

		boolean postCount = false;

		for (RecordInfo tracker: trackerList)
		{
			if (tracker.summary != null && tracker.summary.startsWith("social-"))
			{
				postCount = true;
			}
		}

		if (postCount)
		{
			yesterday = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
			yesterdayEnd = AnalyticsManager.getYesterdayEndCalendar().getTimeInMillis();
			List<RecordInfo> socialUserList = ProviderUtil.getTrackersBetweenTimes(context, "totals", "session", "socialcntuser", yesterday, yesterdayEnd);
			RecordInfo tracker = null;

			if (socialUserList.size() > 0)
			{
				tracker = socialUserList.get(0);
				tracker.rate = 1;
			}
			else
			{
				tracker = new RecordInfo("totals", "session", "socialcntuser");
				tracker.rate = 1;
				tracker.label = "count";
				tracker.scale = 0;
				tracker.tag = "";
				tracker.createdAt = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
				tracker.status = ProviderUtil.insertTracker2(context, tracker);
			}
			if (tracker != null && tracker.endTime < 1)
			{
				postEvent(context, tracker);
			}
		}
	}
	
	/**
	 * Unlike postEvents, this does not check endTime. Every Wi-Fi row in the list is sent and
	 * stamped again on each run whose range includes it.
	 */
	private static void postWifiEvents(Context context, List<RecordInfo> trackerList)
	{
		DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "enter doWifiLog()");
		DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "Number of analytics to post: " + trackerList.size());

		boolean isWifiLog = false;

		for (RecordInfo tracker: trackerList)
		{
			isWifiLog = false;
			if (tracker.summary != null)
			{
				isWifiLog =	("wifienabled".equals(tracker.summary) ||
							 "wifiactive".equals(tracker.summary) ||
							 "wifiap".equals(tracker.summary) ||
							 "wifimo".equals(tracker.summary));
							
			}
			if (isWifiLog)
			{
				counter.dispatchEvent(tracker.title, tracker.subtitle, tracker.summary);

				logEvent(tracker);
				tracker.endTime = System.currentTimeMillis();
				int rows = ProviderUtil.updateTrackerById2(context, tracker);
				DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "isWifiLog Tracker row marked as posted. id: " + tracker.status + ", affected rows: " + rows);
			}
		}
	}

	/**
	 * Runs on the AsyncTask worker thread; params is not read and the result is always null.
	 */
	@Override
	protected final Object doInBackground(Object[] params)
	{
		DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "enter doInBackground()");
		Context context = NgnAppInfo.getContext();

		{
			
			// Get user id from configuration if exists
			String userId = Engine.initMediaStack().getConfigurationService().getString(ConfigKeys.USER_ID_KEY, ConfigKeys.USER_ID_DEFAULT);
			// Falls back to the subscriber id of slot 0 only when the configuration returns null.
			if (userId == null)
			{
				// Get user id using device subscriber Id
				
			    userId = TelephonyInfo.getInstance(context).getSubscriberId(0);

			}

			// The user id is set on the logger before dispatch starts.
			logger.setUserId(userId);
			counter.dispatchStart(context);

			boolean isActiveUser = isActiveUser(context);

			if (isActiveUser)
			{
				long yesterday = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
				long yesterdayEnd = AnalyticsManager.getYesterdayEndCalendar().getTimeInMillis();
				// All of yesterday's rows; this same list feeds postEvents and later the VoIP,
				// RCS, social and Wi-Fi steps.
				List<RecordInfo> trackerList = ProviderUtil.getTrackerBetweenTimes(context, yesterday, yesterdayEnd);

				DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "Tracker list size: " + trackerList.size());
				postEvents(context, trackerList);

				{
					
					DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "enter doGroupAnalytics()");

					if (isActiveUser)
					{
						boolean usedGroupChatFeature = false;
						// Group-count and group-RCS metrics are posted only when at least one
						// group exists.
						int groupCount = ProviderUtil.getGroupCount2(context);

						if (groupCount > 0)
						{
							usedGroupChatFeature = true;
						}

						if (usedGroupChatFeature)
						{
							DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "enter doGroupCount()");

							yesterday = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
							yesterdayEnd = AnalyticsManager.getYesterdayEndCalendar().getTimeInMillis();
							List<RecordInfo> gcList = ProviderUtil.getTrackersBetweenTimes(context, "totals", "session", "groupcount", yesterday, yesterdayEnd);
							RecordInfo tracker;

							if (gcList.size() <= 0)
							{
								tracker = new RecordInfo("totals", "session", "groupcount");
								tracker.rate = groupCount;
								tracker.label = "count";
								tracker.scale = 0;
								tracker.tag = "";
								tracker.createdAt = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
								tracker.status = ProviderUtil.insertTracker2(context, tracker);
							}
							else
							{
								tracker = gcList.get(0);
								tracker.rate = groupCount;
							}

							if (tracker.endTime < 1)
							{
								postEvent(context, tracker);
							}

							DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "enter doGroupRCSPCT()");

							double groupRCSRCSOut = 0;
							double groupRCSRCSOutPct = 0;
							double allRCSOut = 0;

							yesterday = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis(); 
							yesterdayEnd = AnalyticsManager.getYesterdayEndCalendar().getTimeInMillis();
							List<RecordInfo> grList = ProviderUtil.getTrackersBetweenTimes(context, "totals", "session", "grouprcs", yesterday, yesterdayEnd);
							if (grList.size() > 0)
							{
								// An existing "grouprcs" row is posted with its stored rate; a
								// newly inserted one is posted with rate 0.
								tracker = grList.get(0);
							}
							else
							{
								tracker = new RecordInfo("totals", "session", "grouprcs");
								tracker.rate = 0;
								tracker.label = "appmessages";
								tracker.createdAt = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
								tracker.status = ProviderUtil.insertTracker2(context, tracker);
							}

							if (tracker.endTime < 1)
							{
								postEvent(context, tracker);
							}

							yesterday = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
							yesterdayEnd = AnalyticsManager.getYesterdayEndCalendar().getTimeInMillis();
							grList = ProviderUtil.getTrackersBetweenTimes(context, "totals", "session", "grouprcsmo", yesterday, yesterdayEnd);
							if (grList.size() > 0)
							{
								groupRCSRCSOut = grList.get(0).rate;
							}

							yesterday = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
							yesterdayEnd = AnalyticsManager.getYesterdayEndCalendar().getTimeInMillis();
							grList = ProviderUtil.getTrackersBetweenTimes(context, "totals", "session", "rcs", yesterday, yesterdayEnd);
							if (grList.size() > 0)
							{
								allRCSOut = grList.get(0).rate;
							}

							// Without a yesterday "rcs" row, or with its rate at 0, no
							// "grouprcspct" row is created or posted.
							if (allRCSOut != 0)
							{
								// Group messages are measured against the sum of both counts, e.g.
								// group 2 and rcs 6 give 2 / (6 + 2) * 100 = 25.0.
								groupRCSRCSOutPct = groupRCSRCSOut / (allRCSOut + groupRCSRCSOut) * 100.0;
								yesterday = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
								yesterdayEnd = AnalyticsManager.getYesterdayEndCalendar().getTimeInMillis();
								grList = ProviderUtil.getTrackersBetweenTimes(context, "totals", "session", "grouprcspct", yesterday, yesterdayEnd);
								if (grList.size() <= 0)
								{
									tracker = new RecordInfo("totals", "session", "grouprcspct");
									tracker.rate = groupRCSRCSOutPct;
									tracker.label = "percent";
									tracker.scale = 0;
									tracker.tag = "";
									tracker.createdAt = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
									tracker.status = ProviderUtil.insertTracker2(context, tracker);
								}
								else
								{
									tracker = grList.get(0);
									tracker.rate = groupRCSRCSOutPct;
								}

								if (tracker.endTime < 1)
								{
									postEvent(context, tracker);
								}
							}
						}

						// Runs even with no groups, so "grouppct" is posted as 0 in that case and
						// as 100 when any group exists.
						DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "enter doGroupPCT()");

						{
							int active =  0;
							if (groupCount > 0)
							{
								active = 1;
							}

							yesterday = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
							yesterdayEnd = AnalyticsManager.getYesterdayEndCalendar().getTimeInMillis();
							List<RecordInfo> grpPctList = ProviderUtil.getTrackersBetweenTimes(context, "totals", "session", "grouppct", yesterday, yesterdayEnd);
							RecordInfo tracker;
							if (grpPctList.size() <= 0)
							{
								tracker = new RecordInfo("totals", "session", "grouppct");
								tracker.rate = (active != 0) ? 100 : 0;
								tracker.label = "percent";
								tracker.scale = 0;
								tracker.tag = "";
								tracker.createdAt = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
								tracker.status = ProviderUtil.insertTracker2(context, tracker);
							}
							else
							{
								tracker = grpPctList.get(0);
								tracker.rate = (active != 0) ? 100 : 0;
							}
							if (tracker.endTime < 1)
							{
								postEvent(context, tracker);
							}
						}
					}
				}

				postVoipPercent(context, trackerList);
				postRcsPercent(context, trackerList);

				DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "enter doAvgDuration()");

				{
					yesterday = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
					yesterdayEnd = AnalyticsManager.getYesterdayEndCalendar().getTimeInMillis();
					// The "duration" row is the millisecond total that ActivityLifecycleTracker
					// adds on each pause.
					List<RecordInfo> durList = ProviderUtil.getTrackersBetweenTimes(context, "totals", "session", "duration", yesterday, yesterdayEnd);
					double duration = 0.0;
					if (durList.size() > 0)
					{
						duration = durList.get(0).rate;
					}

					yesterday = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
					yesterdayEnd = AnalyticsManager.getYesterdayEndCalendar().getTimeInMillis();
					List<RecordInfo> visitList = ProviderUtil.getTrackersBetweenTimes(context, "totals", "session", "visits", yesterday, yesterdayEnd);
					double visits = 0;
					if (visitList.size() > 0)
					{
						visits = visitList.get(0).rate;
					}

					// No visits means no average, so no "avgduration" row is created or posted.
					if (visits != 0)
					{
						// Example: 90000 ms over 3 visits gives an average of 30000 ms.
						double avgD = duration / visits;

						yesterday = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
						yesterdayEnd = AnalyticsManager.getYesterdayEndCalendar().getTimeInMillis();
						List<RecordInfo> adList = ProviderUtil.getTrackersBetweenTimes(context, "totals", "session", "avgduration", yesterday, yesterdayEnd);
						RecordInfo tracker;

						if (adList.size() <= 0)
						{
							tracker = new RecordInfo("totals", "session", "avgduration");
							tracker.rate = avgD;
							tracker.label = "milliseconds";
							tracker.scale = 0;
							tracker.tag = "";
							tracker.createdAt = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis();
							tracker.status = ProviderUtil.insertTracker2(context, tracker);
						}
						else
						{
							tracker = adList.get(0);
							tracker.rate =  avgD;
						}
						if (tracker.endTime < 1)
						{
							postEvent(context, tracker);
						}
					}
				}

				postSocialUserCount(context, trackerList);
				postWifiEvents(context, trackerList);
				AnalyticsUtil.uploadWifiUsage();
				AnalyticsUtil.uploadMobileUsage();
			}
		}

		// Stop is reached whether or not the user was active, so every start is paired with a
		// stop.
		counter.dispatchStop(context);

		{
			// The cutoff is 14 days before yesterday midnight; rows created before it are deleted
			// on every run.
			Calendar d = AnalyticsManager.getYesterdayMidnightCalendar();
			d.add(Calendar.DATE, -14);
			int rows = ProviderUtil.deleteTrackerBeforeTime2(context, d.getTimeInMillis());
			DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "Number of tracker rows deleted: " + rows);
		}

		DebugLog.logInfo("SmartChat:AnalyticsDispatchTask", "Exit doInBackground()");
		return null;
	}
}
