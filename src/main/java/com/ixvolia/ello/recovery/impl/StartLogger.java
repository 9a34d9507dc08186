package com.ixvolia.ello.recovery.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class implements a logger for the starts of the application. It stores them in a persistant way (via
 * Preferences) and checks either one can start the app again or manual recovery is needed.
 */
public final class StartLogger {

	/**
	 * Recovery triggers when more than 9 prior starts fall within the interval, i.e. on the 11th
	 * start within 180000 ms (3 minutes).
	 */
	public static final  int	MAX_STARTS = 9;

	public static final int MAX_START_INTERVAL_MS = 180000;

	private static String TAG = "SmartChat:StartLogger";

	static Type			startStateListType = new StartStateListToken().getType();

	static Gson  gson = new Gson();

	/**
	 * Get current start log
	 *
	 * @return List<StartState> The start log
	 */
	public static List<StartState> getStartLog() {

		// With nothing stored, "null" is parsed; logStart treats a null result as an empty log.
		String stringStartLog = getStartLogPreferences().getString("StartLog", "null");

		return (List<StartState>) gson.fromJson(stringStartLog, startStateListType);
	}

	/**
	 * Gets the persistant settings for the start log.
	 */
	private static SharedPreferences getStartLogPreferences() {
		// The file name is StartLogger's class name; deletePreferencesFiles relies on that to keep
		// this file.
		return NgnAppInfo.getContext().getSharedPreferences(StartLogger.class.getName(), Context.MODE_PRIVATE);
	}

	/**
	 * Check whether more than MAX_STARTS starts happened within MAX_START_INTERVAL_MS.
	 *
	 * @param	 startLog    List<StartState> Requires sorted incremental startLog getStartLog()
	 *
	 * @return    boolean True if number of start within given time span is higher than MAX_STARTS.
	 */
	public static boolean isStartExceeded(List<StartState> startLog, long currentTimeMS) {

		// count the starts within the last interval
		long checkFromMS = currentTimeMS - MAX_START_INTERVAL_MS;

		// Counts only starts after the latest RECOVERY entry, so the log must be in chronological
		// order. For example, at time 1,000,000 the window starts at 820,000.
		int startCounter = 0;
		
		for (StartState state : startLog) {
			if (state.getTimeInMs() >= checkFromMS) {
				startCounter = startCounter + 1;
			}
			// A RECOVERY entry resets the count even when it is older than the window, and is not
			// counted itself.
			if (StartState.State.RECOVERY == state.getState()) {
				// auto recovery was already triggered, so reset start counter
				startCounter = 0;
			}
		}

		return (startCounter > MAX_STARTS) ? true : false;
	}


    /**
	 * check is startExceeded and then saveStartLog
     * @return True if recovery is needed
     */
    public synchronized static boolean logStart() {

		DebugLog.logInfo(TAG, "Enter logStart()");
		boolean isStartExceeded = false;
        long currentTimeInMs = System.currentTimeMillis();
        StartState currentStartState = new StartState(currentTimeInMs, StartState.State.START);

        List<StartState> startLog = getStartLog();
        if (startLog == null) {
            startLog = new ArrayList<StartState>();
        }
        // check wether starts per time interval are exceeded and we have to do auto recovery
        isStartExceeded = isStartExceeded(startLog, currentTimeInMs);
        if (true == isStartExceeded) {
            currentStartState.setState(StartState.State.RECOVERY);
        }
        // purge start states older than MAX_START_INTERVAL_MS
        purgeStartLog(startLog, currentTimeInMs);
        startLog.add(currentStartState);
        saveStartLog(startLog);
        return isStartExceeded;
    }

	/**
	 * purge current start log from all states older than MAX_START_INTERVAL_MS
	 *
	 * @param startLog
	 *
	 * @return List<StartState> The start log table
	 */
	public static List<StartState> purgeStartLog(List<StartState> startLog, long currentTimeMS) {

		long purgeFromMS = currentTimeMS - MAX_START_INTERVAL_MS;

		for (Iterator<StartState> iterator = startLog.iterator(); iterator.hasNext();) {
			StartState state = iterator.next();

			// RECOVERY entries are never purged, so the log keeps one per recovery.
			if ((state.getTimeInMs() < purgeFromMS) && (StartState.State.RECOVERY != state.getState())) {
				iterator.remove();
			}
		}

		return startLog;
	}


	public static boolean saveStartLog(List<StartState> list) {

		boolean success = true;

		SharedPreferences.Editor editor = getStartLogPreferences().edit();

		editor.putString("StartLog", gson.toJson(list, startStateListType));
		// Written asynchronously; reads in this process see the new value straight away.
		editor.apply();

		return success;
	}
}
