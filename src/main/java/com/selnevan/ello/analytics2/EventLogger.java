/*
 * An abstract event sink: the constructor stores the app name as apiKey, and subclasses supply
 * session start and end, the user id and event logging.
 */
package com.selnevan.ello.analytics2;

import android.content.Context;

public abstract class EventLogger {
	
	protected String apiKey = null;
	protected String userId = null;
	
	public EventLogger(String appName) {
		apiKey = appName;
	}
	
	public abstract void startSession(Context context);
	
	public abstract void setUserId(String userId);
	
	public abstract void logEvent(String... fields);
	
	public abstract void endSession(Context context);
}
