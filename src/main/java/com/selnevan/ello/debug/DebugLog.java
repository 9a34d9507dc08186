/*
 * Static logging front end over android.util.Log. Each log method sends the message to logcat only
 * when currentLevel is at or above that method's threshold. It always passes the message, prefixed
 * with the tag and process id, to LoggerService. currentLevel can be set directly or toggled
 * between the debug and warn levels, and the toggle also pushes a matching level into the network
 * settings and the SIP stack.
 */
package com.selnevan.ello.debug;

import android.content.pm.ApplicationInfo;
import android.os.Process;
import android.util.Log;

import com.selnevan.ello.Engine;
import com.selnevan.ello.logging.LoggerService;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.cache.NgnShimLayerService;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.sip.SecureSipStack;

public final class DebugLog {
	/**
	 * Starts at 3, equal to warnLevel, so only warn and error reach logcat until the level is
	 * raised. Larger values let more through; 5, for example, adds debug and info.
	 */
	public static int currentLevel = 3;
	public static int verboseLevel = 6;
	public static int debugLevel = 5;
	public static int infoLevel = 4;
	public static int warnLevel = 3;
	public static int errorLevel = 2;

	public static int getCurrentLevel() {
		return currentLevel;
	}

	public static void setCurrentLevel(int level) {
		// This line is checked against the old level, while the second logInfo uses the new one.
		logInfo("smartchat::KinLog", "set_loglevel to :" + level);
		currentLevel = level;
		logInfo("smartchat::KinLog", "After Setting LogLevels are :" + currentLevel);
	}

	/**
	 * Stores networkLoglevel in settings and, when the registration service has a stack, sets that
	 * stack's debug level. settings.reset() runs only after the write.
	 */
	public static void setNetworkLogLevel(int networkLoglevel, int stackDebugLevel) {
		NgnShimLayerService ngnRegistrationService = Engine.initMediaStack().getRegistrationService();
		NgnSettings settings = Engine.initMediaStack().getSettings();
		SecureSipStack sipStack = ngnRegistrationService.getStack();
		settings.putInt(ConfigKeys.NETWORK_LOG_LEVEL, networkLoglevel);
		if (sipStack != null) {
			sipStack.setDebuglevel(stackDebugLevel);
		}
		settings.reset();
	}

	public static void logVerbose(String tag, String message) {
		if (currentLevel >= verboseLevel) {
			Log.v(tag, message);
		}
		String append = tag + "(" + Process.myPid() + "): ";
		LoggerService.logMessage(append + message);
	}

	/**
	 * The exception's stack trace goes to logcat only; LoggerService receives just the message.
	 */
	public static void logErrorWithException(String tag, String message, Exception exception) {
		if (currentLevel >= errorLevel) {
			Log.e(tag, message, exception);
		}
		String append = tag + "(" + Process.myPid() + "): ";
		LoggerService.logMessage(append + message);
	}

	public static void logDebug(String tag, String message) {
		if (currentLevel >= debugLevel) {
			Log.d(tag, message);
		}
		String append = tag + "(" + Process.myPid() + "): ";
		LoggerService.logMessage(append + message);
	}

	public static boolean isDebuggable() {
		return (0 != (NgnAppInfo.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	public static void logInfo(String tag, String message) {
		if (currentLevel >= infoLevel) {
			Log.i(tag, message);
		}
		String append = tag + "(" + Process.myPid() + "): ";
		LoggerService.logMessage(append + message);
	}

	public static boolean toggleDebugAndReleaseLogs() {
		logInfo("smartchat::KinLog", "toggleDebugNReleaseLogs current logs: " + currentLevel);
		// Only levels 5 and 3 are swapped, paired with stack levels 4 and 2. Any other current
		// level is left unchanged, yet the method still returns true.
		if (currentLevel == debugLevel) {
			setCurrentLevel(warnLevel);
			setNetworkLogLevel(warnLevel, 2);
		} else if (currentLevel == warnLevel) {
			setCurrentLevel(debugLevel);
			setNetworkLogLevel(debugLevel, 4);
		}
		logDebug("smartchat::KinLog", "toggleDebugNReleaseLogs After Setting: " + currentLevel);
		logWarn("smartchat::KinLog", "toggleDebugNReleaseLogs After Setting: " + currentLevel);

		return true;
	}

	public static void logWarn(String tag, String message) {
		if (currentLevel >= warnLevel) {
			Log.w(tag, message);
		}
		String append = tag + "(" + Process.myPid() + "): ";
		LoggerService.logMessage(append + message);
	}

	public static void logError(String tag, String message) {
		if (currentLevel >= errorLevel) {
			Log.e(tag, message);
		}
		String append = tag + "(" + Process.myPid() + "): ";
		LoggerService.logMessage(append + message);
	}
}
