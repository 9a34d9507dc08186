package com.ixvolia.android.incallui;

import android.app.Activity;
import android.content.Context;

/**
 * The in-call screens' hook into the app: logging, callout texts, conference size and handout
 * checks. The app registers its implementation as appInstance.
 */
public abstract class InCallLogger {
    public static InCallLogger appInstance;

    public static synchronized InCallLogger getInstance() {
        return appInstance;
    }

    public abstract String getPackageName();

    public abstract String getTagString(int id, Context context);

    public abstract void logError(String tag, String message);

    public abstract boolean checkHandoutAllowed(Context context);

    public abstract void logWarn(String tag, String message);

    public abstract int getMaxConfUsers();

    public abstract void logInfo(String tag, String message);

    public abstract void logDebug(String tag, String message);

    public abstract boolean readBooleanSetting();

    public abstract void showReminderToMoveMessagingAppIcons();

    public abstract void logVerbose(String tag, String message);

    public final void debug(String tag, String message) {
        logDebug(tag, message);
    }

    public final void info(String tag, String message) {
        logInfo(tag, message);
    }

    public final void warn(String tag, String message) {
        logWarn(tag, message);
    }

    public final void warning(String tag, String message) {
        logWarn(tag, message);
    }

    public final void error(String tag, String message) {
        logError(tag, message);
    }

    public final void verbose(String tag, String message) {
        logVerbose(tag, message);
    }

    public final String getAppPackageName() {
        return getPackageName();
    }

    /** How many users a conference may hold. */
    public final int getConferenceUserCount() {
        return getMaxConfUsers();
    }

    public final int getConferenceSize() {
        return getMaxConfUsers();
    }

    /** The app's switch for the change-to-video button. */
    public final boolean isVideoEnabled() {
        return readBooleanSetting();
    }

    public final boolean allowHandover(Activity activity) {
        return checkHandoutAllowed(activity);
    }
}
