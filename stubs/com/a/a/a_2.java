/*
 * Stand-in for the Flurry analytics agent (obfuscated as com.a.a.a_2), which no registry serves.
 * It keeps the session state and the events in memory and sends nothing anywhere.
 */
package com.a.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class a_2
{
	private static String apiKey;
	private static String userId;
	private static boolean sessionOpen;
	private static final List<String> events = new ArrayList<String>();

	private a_2() {
	}

	/** init(context, apiKey) */
	public static void a(Context context, String key) {
		apiKey = key;
	}

	/** getAgentVersion() */
	public static int a() {
		return 0;
	}

	/** setUserId(id) */
	public static void a(String id) {
		userId = id;
	}

	/** onStartSession(context, apiKey) */
	public static void b(Context context, String key) {
		apiKey = key;
		sessionOpen = true;
	}

	/** logEvent(id, params) */
	public static synchronized void a(String eventId, Map<String, String> params) {
		events.add(eventId);
	}

	/** onEndSession(context) */
	public static void a(Context context) {
		sessionOpen = false;
	}
}
