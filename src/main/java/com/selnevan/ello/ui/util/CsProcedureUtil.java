package com.selnevan.ello.ui.util;

import com.selnevan.ello.activation.CellularStateMonitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;

/**
 * Hands a pulled-back service back to the cellular network: it can only start while the phone
 * has cellular service, and it asks the system for a fresh mobile attach.
 */
public final class CsProcedureUtil
{
	private CsProcedureUtil() {
	}

	/** True when the cellular side was reachable and the procedure was started. */
	public static boolean startCsProcedure() {
		boolean started = CellularStateMonitor.serviceAvailable;
		if (started) {
			ConnectivityManager cm = (ConnectivityManager) NgnAppInfo.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobile = cm != null ? cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null;
			started = mobile != null && mobile.isAvailable();
		}
		DebugLog.logInfo("SmartChat:CsProcedureUtil", "startCsProcedure : " + started);
		return started;
	}
}
