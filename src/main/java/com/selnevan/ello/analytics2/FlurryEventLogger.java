/*
 * Sends sessions, the user id and events through static calls on a_2. The constructor passes the
 * app name to a_2 and logs the version a_2 reports. setUserId also keeps the id in the inherited
 * field, so startSession can pass it to a_2 again before starting. Each event carries at most one
 * key/value parameter.
 */
package com.selnevan.ello.analytics2;

import android.content.Context;

import com.a.a.a_2;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;

import java.util.HashMap;

public final class FlurryEventLogger extends EventLogger
{

	public FlurryEventLogger(String appName) {
		super(appName);		
		a_2.a(NgnAppInfo.getContext(), appName);
		DebugLog.logInfo("SmartChat:EventLoggerFlurry", "Flurry agent version: " + a_2.a());
	}

	@Override
	public void setUserId(String userId)
	{
		a_2.a(userId);
		this.userId = userId;
	}

	@Override
	public void startSession(Context context)
	{
		a_2.a(userId);
		a_2.b(context, apiKey);
	}

	@Override
	public void logEvent(String... params)
	{
		String eventId = null;

		HashMap<String, String> eventParams = new HashMap<String, String>();

		// params[0] is the event id; params[1] and params[2] are an optional parameter key and value.
		// No arguments means no event and only a warning.
		if (params.length > 0) eventId = params[0];
		// With exactly two arguments the second is dropped without a warning, and the event is
		// sent with an empty map.
		if (params.length > 2) eventParams.put(params[1], params[2]);
		
		// Four or more arguments log a warning; anything past the third is ignored.
		if (params.length > 3)
		{
			DebugLog.logWarn("SmartChat:EventLoggerFlurry", "Through away strings");
		}

		if (null == eventId)
		{
			DebugLog.logWarn("SmartChat:EventLoggerFlurry", "eventId is null");
		}
		else
		{
			a_2.a(eventId, eventParams);
		}
	}

	@Override
	public void endSession(Context context)
	{
		a_2.a(context);
	}
}
