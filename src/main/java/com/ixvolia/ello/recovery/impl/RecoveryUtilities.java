/*
 * Performs a full local reset. It clears the WiFi calling notification, stops the app's services,
 * starts RecoveryService as a marker, deletes databases, shared preferences and cache files, and
 * exits the process. All file and service work goes through the application context from
 * NgnAppInfo. The preferences file named after StartLogger is kept, so the start log and its
 * recovery entries survive the reset.
 */
package com.ixvolia.ello.recovery.impl;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.ixvolia.ello.recovery.RecoveryService;
import com.ixvolia.ello.ui.Notifications;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.cache.CallLogService;
import com.selnevan.ello.ngn.cache.ContactService;
import com.selnevan.ello.ngn.cache.NgnCacheService;
import com.selnevan.ello.ngn.cache.NgnDatabaseService;
import com.selnevan.ello.ngn.cache.NgnMessagingService;
import com.selnevan.ello.provider.SmartChatDatabaseHelper;

import java.io.File;

/**
 * Utility class for housing all recovery related tasks
 */
public class RecoveryUtilities {
	private static final String DB_SUFFIX = ".db";
	private static final String TAG = "SmartChat:RecoveryFacade";

	private static final String SHARED_PREFS_DIRNAME = "shared_prefs";
	public static final String 		GOOGLE_ANALYTICS_DATABASE_NAME = "google_analytics_v2.db";
	
	private static final String FILE_DESC_CACHE = "Cache";
	private static final String FILE_DESC_PREFS = "Preferences";

	private static void clearWifiCallingNotification() {

        Notifications.clearWiFiCallingNotifications();

		return;
	}

	/**
	 * Deletes only entries whose names end in ".db", keeps going after a failure, and returns
	 * false if any deletion failed; for ["a.db", "b.db"] where b.db fails, both are tried and the
	 * result is false.
	 */
	public static boolean deleteAllDatabases() {
		boolean allDeleted = true;

		for (String databaseFileName : getContext().databaseList()) {
			if (!databaseFileName.endsWith(DB_SUFFIX)) {
				continue;
			}

			if (getContext().deleteDatabase(databaseFileName)) {
				DebugLog.logInfo(TAG, "Database deleted: " + databaseFileName);
			} else {
				DebugLog.logInfo(TAG, "Database failed to be deleted: " + databaseFileName);
				allDeleted = false;
			}
		}

		return allDeleted;
	}

	public static boolean deleteCacheFiles() {
		boolean allDeleted = true;

		// delete files in root of app folder
		File contextCacheDir = getContext().getCacheDir();

		// Only top-level entries are handled; File.delete cannot remove a directory that still
		// holds files, so such a directory makes the result false.
		for (File cacheFile : contextCacheDir.listFiles()) {
			if (!deleteFile(cacheFile, FILE_DESC_CACHE)) {
				allDeleted = false;
			}
		}

		return allDeleted;
	}

	/**
	 * Returns true only when File.delete succeeded, and logs the outcome under the given
	 * description.
	 */
	public static boolean deleteFile(File fileToDelete, String fileDesc) {
		boolean fileFailedToDelete = true;

		if (!fileToDelete.delete()) {
			DebugLog.logInfo(TAG, fileDesc + " file failed to be deleted: " + fileToDelete.getAbsolutePath());
		} else {
			DebugLog.logInfo(TAG, fileDesc + " file deleted: " + fileToDelete.getAbsolutePath());
			fileFailedToDelete = false;
		}

		return !fileFailedToDelete;
	}

	public static boolean deletePreferencesFiles() {
		boolean allDeleted = true;
		ApplicationInfo applicationInfo = getContext().getApplicationInfo();

		// Builds dataDir/shared_prefs, the directory that holds the app's SharedPreferences files.
		StringBuffer sharedPrefDirPath = new StringBuffer(applicationInfo.dataDir);

		sharedPrefDirPath.append(File.separator);
		sharedPrefDirPath.append(SHARED_PREFS_DIRNAME);

		File prefDir = new File(sharedPrefDirPath.toString());

		for (File fileToDelete : prefDir.listFiles()) {
			// Matches the preferences file that StartLogger opens under its class name.
			if (fileToDelete.getAbsolutePath().contains(StartLogger.class.getName())) {
				// we never delete our StartLog
			} else {
				if (!deleteFile(fileToDelete, FILE_DESC_PREFS)) {
					allDeleted = false;
				}
			}
		}

		return allDeleted;
	}

	/**
	 * perform all recovery steps
	 */
	public static void doAllRecovery() {
		// first clear the WiFi calling notification
		clearWifiCallingNotification();

		// stop all services
		stopOurServices();

		// The service is started before the deletions and the exit, so on the next launch
		// checkAndRecover finds it running and reopens the launcher instead of logging another
		// start.
		startRecoveryService();

		// delete databases
		deleteAllDatabases();

		// delete shared preferences
		deletePreferencesFiles();

		// delete cache files
		deleteCacheFiles();

		// finally stop application
		stopApplication();
	}

	public static Context getContext() {
		return NgnAppInfo.getContext();
	}

	public static boolean isServiceRunning(Class<?> clazz) {
		ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);

        // Matches by fully qualified class name; on newer Android releases getRunningServices
        // reports only the caller's own services, which covers the app classes passed here.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (clazz.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
	}

	/**
	 * Starts the recovery service
	 *
	 * @return ComponentName The name of the service if was successfully started or null if not.
	 */
	public static ComponentName startRecoveryService() {
		DebugLog.logInfo(TAG, "Enter startRecoveryService()");

		Intent sendIntent = new Intent(getContext(), RecoveryService.class);
		// startService returns null when no matching service is found.
		return getContext().startService(sendIntent);
	}

	public static void stopApplication() {
		DebugLog.logInfo(TAG, "Enter stopApplication()");

		// reset the database instance before exiting
		SmartChatDatabaseHelper.resetInstance();

		System.exit(0); // hard reset, hard exit
	}

	/**
	 * Stops all our services
	 *
	 * @return boolean True if all services were successfully stopped.
	 */
	public static boolean stopOurServices() {
		DebugLog.logInfo(TAG, "Enter stopOurServices()");

		// The result is true only when every one of the eight stopService calls reported stopping
		// a running service; any service that was not running makes it false.
		boolean servicesStopped = true;

		// stopThisService returns false once the service has been stopped
		if (stopThisService(NgnCacheService.class)) {
			servicesStopped = false;
		}

		if (stopThisService(CallLogService.class)) {
			servicesStopped = false;
		}

		if (stopThisService(ContactService.class)) {
			servicesStopped = false;
		}

		if (stopThisService(NgnMessagingService.class)) {
			servicesStopped = false;
		}

		if (stopThisService(NativeService.class)) {
			servicesStopped = false;
		}
		// RecoveryService is stopped here as well; doAllRecovery starts it again right after this
		// call.
		if (stopThisService(RecoveryService.class)) {
			servicesStopped = false;
		}


		if (stopThisService(NgnDatabaseService.class)) {
			servicesStopped = false;
		}

		if (stopThisService(NgnEngine.class)) {
			servicesStopped = false;
		}

		return servicesStopped;
	}

	/**
	 * Stops the recovery service
	 *
	 * @return boolean
	 */
	public static boolean stopRecoveryService() {
		DebugLog.logInfo(TAG, "Enter stopRecoveryService()");

		boolean stopped = true;

		Intent stopIntent = new Intent(getContext(), RecoveryService.class);

		if (getContext().stopService(stopIntent)) {
			DebugLog.logInfo(TAG, "Service not stopped: " + stopIntent);
			stopped = false;
		}

		return stopped;
	}

	/**
	 * Returns false when stopService reports that a running instance was stopped, and true when no
	 * instance was running.
	 */
	private static boolean stopThisService(final Class<?> clazz) {
		boolean stopped = true;
		DebugLog.logInfo(TAG, "Enter stopThisService(): " + clazz.getSimpleName());
		final Intent stopIntent = new Intent(getContext(), clazz);
		if (getContext().stopService(stopIntent)) {
			DebugLog.logInfo(TAG, "Service not stopped: " + stopIntent);
			stopped = false;
		}
		return stopped;
	}
}
