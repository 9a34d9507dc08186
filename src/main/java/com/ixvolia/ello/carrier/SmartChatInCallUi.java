package com.ixvolia.ello.carrier;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Gravity;
import android.widget.Toast;

import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.SCTransparentActivity;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.debug.DebugLog;

/**
 * Singleton implementation of {@link InCallLogger} for this app.
 */
public final class SmartChatInCallUi extends InCallLogger {
	private static final String TAG = "SmartChat:InCallUI";
	private static SmartChatInCallUi instance = null;

	private SmartChatInCallUi() {
		// The constructor records itself as the singleton, so an instance is only ever made
		// through register().
		instance = this;
	}

	/**
	 * Register application specific callback object
	 */
	public static void register() {
		DebugLog.logInfo(TAG, "regAppInterface");
		if (instance == null) {
			instance = new SmartChatInCallUi();
		}
		(InCallLogger.appInstance = instance).logInfo(
				"InCallUI:AbstractInCallUi", "registerWithAppInstance");
	}

	/**
	 * Returns Application package
	 * 
	 * @return The package name
	 */
	@Override
	public String getPackageName() {
		DebugLog.logInfo(TAG, "getPackageName");
		// This always reports the application's package, whatever the caller's context.
		return SmartChatApplication.getContext().getPackageName();
	}

	/**
	 * Returns the text shown for the given callout tag id. Unknown ids are
	 * resolved as string resources of the given context.
	 */
	@Override
	public String getTagString(int id, Context context) {
		// Known ids resolve against the application's resources, not the caller's context.
		Resources res = SmartChatApplication.getContext().getResources();
		String tag = null;
		switch (id) {
		case 101:
			tag = res.getString(R.string.implicit_callout_conf_call);
			break;
		case 102:
			tag = res.getString(R.string.explicit_callout_conf_call);
			break;
		case 103:
			tag = res.getString(R.string.implicit_callout);
			break;
		case 104:
			tag = res.getString(R.string.explicit_callout);
			break;
		case 105:
			tag = res.getString(R.string.callout_handout);
			break;
		case 106:
			tag = res.getString(R.string.forward_voicemail_callout);
			break;
		case 107:
			tag = res.getString(R.string.reject_call_callout);
			break;
		case 109:
			tag = res.getString(R.string.callback_default_message);
			break;
		case 110:
			tag = res.getString(R.string.videocall_callout);
			break;
		// Any other id, 108 included, is treated as a string resource id of the given context.
		default:
			DebugLog.logWarn(TAG, "unimplemented tag received");
			tag=context.getString(id);
			break;
		}
		return tag;
	}

	/**
	 * InCallUI specific error logging
	 * 
	 * @param tag
	 *            tag of log message
	 * @param message
	 *            error message
	 */
	@Override
	public void logError(String tag, String message) {
		DebugLog.logError(tag, message);
	}

	/**
	 * Checks whether a handout is allowed; shows a notice if it is not.
	 * 
	 * @param context
	 *            context of the Activity
	 * @return If true normal handout will be processed, otherwise handout will
	 *         be stopped here
	 */
	@Override
	public boolean checkHandoutAllowed(Context context) {
		boolean isCardRoamingHO = HandoverUtil.isHOOk();
		// Returning false stops the handout; the centered long toast tells the user why.
		if (!isCardRoamingHO) {
			Toast toast = Toast.makeText(context,
					context.getString(R.string.no_int_roaming_handout_text),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			DebugLog
					.logDebug(TAG, "handout during roaming denied. Returning");
			return false;
		}
		return true;
	}

	/**
	 * InCallUI specific warn logging
	 * 
	 * @param tag
	 *            tag of log message
	 * @param message
	 *            warn message
	 */
	@Override
	public void logWarn(String tag, String message) {
		DebugLog.logWarn(tag, message);
	}

	/**
	 * Returns the number of maximum users for a call conference that can be
	 * called
	 * 
	 * @return The maximum value of users can be called
	 */
	@Override
	public int getMaxConfUsers() {
		DebugLog.logDebug(TAG, "getMaxConfUsers");
		return AppUtils.getDefaultConfigInt();
	}

	/**
	 * InCallUI specific info logging
	 * 
	 * @param tag
	 *            tag of log message
	 * @param message
	 *            info message
	 */
	@Override
	public void logInfo(String tag, String message) {
		DebugLog.logInfo(tag, message);
	}

	/**
	 * InCallUI specific debug logging
	 * 
	 * @param tag
	 *            tag of log message
	 * @param message
	 *            debug message
	 */
	@Override
	public void logDebug(String tag, String message) {
		DebugLog.logDebug(tag, message);
	}

	/**
	 * Reads from the settings whether callout is enabled.
	 * 
	 * @return true if the stored setting is "true", otherwise false
	 */
	@Override
	public boolean readBooleanSetting() {
		// A missing key counts as disabled. The match ignores case, so "TRUE" enables callout and
		// any other value disables it.
		String isCalloutEnabled = Engine.getInstance().getSettings()
				.getString(ConfigKeys.KEY_ENABLE_FLAG, "false");
		return isCalloutEnabled.equalsIgnoreCase("true");
	}

	/**
	 * Shows a reminder to move message apps to favorites.
	 * 
	 */
	@Override
	public void showReminderToMoveMessagingAppIcons() {
		String showReminderIcons = Engine.getInstance().getSettings()
				.getString(ConfigKeys.KEY_SHOW_REMINDER_ICONS, "false");
		DebugLog.logDebug(TAG, "ShowReminderToMoveMessagingAppIcons =>"
				+ showReminderIcons);
		AppLibRegistry.getAppHost();
		// The flag is written back to "false" before the activity starts, so the reminder is shown
		// at most once per time the flag is set.
		if (showReminderIcons.equalsIgnoreCase("true")) {

			NgnSettings settings = Engine.getInstance().getSettings();
			settings.putString(ConfigKeys.KEY_SHOW_REMINDER_ICONS, "false");
			settings.reset();

			Intent intent = new Intent(NgnAppInfo.getContext(),
					SCTransparentActivity.class);
			intent.putExtra(
					"showReminderToMoveMessagingAppIcons", true);
			// NEW_TASK is required because the launch uses an application context rather than an
			// Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			NgnAppInfo.getContext().startActivity(intent);
		}
	}

	/**
	 * InCallUI specific verbose logging
	 * 
	 * @param tag
	 *            tag of log message
	 * @param message
	 *            verbose message
	 */
	@Override
	public void logVerbose(String tag, String message) {
		DebugLog.logVerbose(tag, message);

	}

}
