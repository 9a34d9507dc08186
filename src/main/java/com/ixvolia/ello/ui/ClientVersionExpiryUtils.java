package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Utils class related to the expiration date and warning popups.
 */
public final class ClientVersionExpiryUtils {

    /**
     * One id is shared by the expiry and expired notifications, so posting either replaces the
     * other, and cancelVersionExpiryNotification removes whichever is showing.
     */
    public static int notificationId = 100;

    /**
     * Cached after the first lookup in getNotificationManager and reused by every notify and
     * cancel call.
     */
    private static NotificationManager notificationManager;

    /**
     * Creates the client version expiry warning popup
     * 
     * @param context the context of the AlertDialog
     * @return {@link AlertDialog} the AlertDialog that should be shown.
     */
    public static AlertDialog createExpiryWarningDialog(Context context) {

        DebugLog.logDebug("SmartChat:ClientVersionExpiryUtils",
                "createVersionExpiryWarningPopUp()");

        // Cancelable, so back-press closes the warning without opening the store. The message
        // embeds the formatted expiration date between two string resources.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.ngn_subscription_new_app_available))
                .setMessage(context.getString(R.string.ngn_subscription_warning_message)
                        + " " + formatClientExpirationDate()
                        + " " + context.getString(R.string.ngn_subscription_warning_message_3))
                .setPositiveButton(R.string.ngn_common_now, new WarningPopupClickListener(context))
                .setNegativeButton(R.string.ngn_common_cancel, new CancelClickListener())
                .setCancelable(true)
                .create();
        return dialog;
    }

    /**
     * Builds the notification message content
     * 
     * @param context the context from where the Notification is built
     * @param message the text of the notification
     * @return the notification object created
     */
    private static Notification buildNotification(Context context, String message) {
        // Request code 0 with FLAG_UPDATE_CURRENT means every build reuses one PendingIntent and
        // refreshes its intent, whichever notification text is shown.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, getPlayStoreActivityIntent2(context),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Ongoing notifications cannot be swiped away; only cancelVersionExpiryNotification
        // removes this one.
        Notification notification = new Notification.Builder(context)
                .setContentTitle(context.getString(R.string.ngn_subscription_new_app_available))
                .setContentText(message)
                .setSmallIcon(R.drawable.smartchat_icon)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();

        return notification;
    }

    /**
     * Gets Today's date
     * 
     * @return date
     */
    public static String getTodayDate() {
        String date = null;
        Calendar today = Calendar.getInstance();
        // Produces yyyy-MM-dd in the device time zone. This must match the format saved by
        // savePopupDisplayDate, because haveShownWarningPopupToday2 compares the two as text.
        java.text.SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");  
        date = simpleDateFormat.format(today.getTime()); 
        return date;
    }

    /**
     * Saves the date that the popup has been displayed
     * 
     * @param date string value of the date (YYYY-MM-DD)
     */
    public static void savePopupDisplayDate(String date) {
        // Stores the date as given. The caller should pass getTodayDate() so the later text
        // comparison can match.
        NgnSettings ngnCfg = Engine.initMediaStack().getSettings();
        ngnCfg.putString(ConfigKeys.POPUP_DISPLAY_DATE, date);
        ngnCfg.isSaved();
    }

    /**
     * Creates the client version expired  popup
     * 
     * @param context the context of the AlertDialog
     * @return {@link AlertDialog} the AlertDialog that should be shown.
     */
    public static AlertDialog createClientExpiredDialog(Context context) {

        DebugLog.logDebug("SmartChat:ClientVersionExpiryUtils",
                "createClientVersionExpiredPopup()");

        // Not cancelable: back-press cannot close it, and its only button sends the user to the
        // store.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.ngn_subscription_new_app_available)
                .setMessage(R.string.ngn_subscription_expired_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ngn_common_now, new ClientExpiredPopupClickListener(context));
        AlertDialog dialog = builder.create();

        return dialog;
    }

    /**
     * checks if the warning popup have shown today
     * 
     * @return false if the warning popup have shown today else true
     */
    public static boolean haveShownWarningPopupToday2() {

        // The returned value is the negation of this flag. A true result means the popup has not
        // been shown today, including when no date was ever saved.
        boolean haveShownWarningPopupToday = false;

        NgnSettings ngnCfg = Engine.initMediaStack().getSettings();
        String popupDisplayDate = ngnCfg.getString(ConfigKeys.POPUP_DISPLAY_DATE, ConfigKeys.DEFAULT_VALUE);

        if (TextUtils.isEmpty(popupDisplayDate)) {
            DebugLog.logWarn("SmartChat:ClientVersionExpiryUtils",
                    "haveShownWarningPopupToday()  popupDisplayDate is empty");          
        } else if (popupDisplayDate.equalsIgnoreCase(getTodayDate())) {
            DebugLog.logDebug("SmartChat:ClientVersionExpiryUtils",
                    "haveShownWarningPopupToday()  true");
            haveShownWarningPopupToday = true;
        } else {
            DebugLog.logDebug("SmartChat:ClientVersionExpiryUtils",
                    "haveShownWarningPopupToday()  false");
        }

        return !haveShownWarningPopupToday;
    }

    /**
     * Opens the Play store or a browser for the app's package
     * 
     * @param context the context used to start the activity
     */
    static void startPlayStoreActivity(Context context) {
        // A missing store or browser activity is only logged. No fallback is tried here.
        try {
            context.startActivity(getPlayStoreActivityIntent2(context));
        } catch (ActivityNotFoundException e) {
            DebugLog.logError("SmartChat:ClientVersionExpiryUtils",
                    "startPlayStoreActivity() Can't open Play store activity or browser for package =  "
                            + context.getPackageName());
        }
    }

    /**
     * Checks if current date is in the client version expiry warning period. Note, period is set to 21 days
     * 
     * @return true if current date is in client version expiry warning period
     */
    public static boolean isClientVersionExpiryWarningPeriod2() {

        // A null expiration date, from a missing or unparseable config value, counts as outside
        // the warning period.
        boolean isInEvaluationPeriod = false;

        Calendar clientExpirationDate = getClientExpirationDate2();     

        if (clientExpirationDate == null) {
            DebugLog.logWarn("SmartChat:ClientVersionExpiryUtils",
                    "isClientVersionExpiryWarningPeriod()  Error, clientExpirationDate is null");
        } else {

            Calendar currentDate = Calendar.getInstance(); // current date

            // Once past expiry this returns false. That case belongs to isClientVersionExpired2.
            if (currentDate.after(clientExpirationDate)) {
                DebugLog.logDebug("SmartChat:ClientVersionExpiryUtils",
                        "isClientVersionExpiryWarningPeriod()  Current date is after the client version expiration date");
            } else {

                // Cloned so that subtracting 21 days does not move the expiration date itself.
                Calendar startWarningDate = (Calendar) clientExpirationDate.clone();
                // The window runs from 21 days before expiry to the exact expiry instant, both
                // ends inclusive. For example, an expiry at 10:00 on day 30 starts warnings at
                // 10:00 on day 9.
                startWarningDate.add(Calendar.DATE, -21);

                if (currentDate.before(startWarningDate)) {
                    DebugLog.logDebug("SmartChat:ClientVersionExpiryUtils",
                            "isClientVersionExpiryWarningPeriod()  Current date is before the client version expiration date");
                } else {
                    DebugLog.logDebug("SmartChat:ClientVersionExpiryUtils",
                            "isClientVersionExpired()  Current date is within the client version warning period");
                    isInEvaluationPeriod = true;
                }
            }        
        }

        return isInEvaluationPeriod;
    }

    /**
     * Gets an intent to open Play store or an intenet browser for a package
     * 
     * @param context the context of the activity
     * @return intent the intent to open the play store or browser
     */
    static Intent getPlayStoreActivityIntent2(Context context) {
        // Tries the market: scheme first with MATCH_DEFAULT_ONLY, then falls back to the web store
        // URL. Returns null if neither resolves.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> listAcitvities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (listAcitvities == null || listAcitvities.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://play.google.com/store/apps/details?id="
                            + context.getPackageName()));
            listAcitvities = pm.queryIntentActivities(intent, 0);
            if (listAcitvities == null || listAcitvities.isEmpty()) {
                DebugLog.logWarn("SmartChat:ClientVersionExpiryUtils",
                        "getPlayStoreActivityIntent() Can't find Play store activity or browser for package =  "
                                + context.getPackageName());
                intent = null;
            }
        }

        if (intent != null) {
            // NEW_TASK is needed because callers can start this intent from a non-Activity context
            // such as the application context or a notification.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        return intent;
    }


    /**
     * Checks if client version has expired
     * 
     * @return true if the current date is not before the client version expiration date
     */
    public static boolean isClientVersionExpired2() {

        // Expired means the current time is not before expiry. At the exact expiry instant, both
        // this and the warning-period check return true. A null date counts as not expired.
        boolean isClientVersionExpired = false;

        // Get the client's subscription end date date from the config data.
        Calendar clientExpirationDate = getClientExpirationDate2();

        if (clientExpirationDate == null) {
            DebugLog.logWarn("SmartChat:ClientVersionExpiryUtils",
                    "isClientVersionExpired()  Error, clientExpirationDate is null");
        } else {
            Calendar currentDate = Calendar.getInstance();
            if (currentDate.before(clientExpirationDate)) {
                DebugLog.logDebug("SmartChat:ClientVersionExpiryUtils",
                        "isClientVersionExpired()  Current date is before the client version expiration date");
            } else {
                DebugLog.logDebug("SmartChat:ClientVersionExpiryUtils",
                        "isClientVersionExpired()  Current date is after the client version expiration date");
                isClientVersionExpired = true;
            }
        }

        return isClientVersionExpired;
    }

    /**
     * Shows a notification in the notification bar about the upcoming client version expiry
     */
    public static void showVersionExpiryNotification() {
        // Uses the shared id, so it replaces any expired notification already shown.
        getNotificationManager().notify(notificationId, buildNotification(SmartChatApplication.getContext(),
                SmartChatApplication.getContext().getString(R.string.ngn_subscription_not_urgent_message)
                        + " " + formatClientExpirationDate()));
    }

    /**
     * Shows a notification in the notification bar to download a new version of the app
     */
    public static void showVersionExpiredNotification() {
        getNotificationManager().notify(notificationId, buildNotification(SmartChatApplication.getContext(),
                SmartChatApplication.getContext().getString(R.string.ngn_subscription_expired)));
    }

    /**
     * Cancels the notification that has been shown regarding the new version of the app
     */
    public static void cancelVersionExpiryNotification() {
        getNotificationManager().cancel(notificationId);
    }

    /**
     * Retrieves client expiration date from the config data.
     * 
     * @return the expiration date in a Calendar format. Null, if there was an error
     */
    private static Calendar getClientExpirationDate2() {
        // Returns null when the config value is empty or cannot be parsed. Callers treat null as
        // "no expiry known".
        Calendar expirationdate = null;

        Engine mEngine = Engine.initMediaStack();

        NgnSettings ngnCfg = mEngine.getSettings();

        String clientExpirationDateStr = ngnCfg.getString(ConfigKeys.ACTIVATION_EXPIRY, "");

        DebugLog.logDebug("SmartChat:ClientVersionExpiryUtils",
                "getClientExpirationDate()  clientExpirationDateStr = " + clientExpirationDateStr);

        if (TextUtils.isEmpty(clientExpirationDateStr)) {
            DebugLog.logWarn("SmartChat:ClientVersionExpiryUtils",
                    "getClientExpirationDate()  Error, NgnConfigurationEntry.ACTIVATION_EXPIRY is empty");

        } else {
            Calendar tmpCalendar = Calendar.getInstance();

            // The quoted 'Z' is matched as a literal character, not as a zone. The time is
            // therefore read in the device's default time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss'Z'");

            try {
                tmpCalendar.setTime(simpleDateFormat.parse(clientExpirationDateStr));
                expirationdate = tmpCalendar;
            } catch (ParseException e) {
                DebugLog.logErrorWithException("SmartChat:ClientVersionExpiryUtils",
                        "Error parsing NgnConfigurationEntry.ACTIVATION_EXPIRY. simpleDateFormat=yyyy-MM-dd'T'HH:mm:ss'Z'"
                                + "   ACTIVATION_EXPIRY=" + clientExpirationDateStr, e);
            }
        }

        return expirationdate;
    }

    /**
     * Retrieves a string with the formated client expiration date from the config data.
     * 
     * @return String if everything is fine the formated expiration date, else a null String
     */
    private static String formatClientExpirationDate() {
        // Returns null when no expiration date is available. Formatting uses the default locale.
        DateFormat simpleDateFormat = new SimpleDateFormat(
                "EEE, dd MMM yyyy");
        Calendar clientExpirationDateCal = getClientExpirationDate2();
        String expirationDateStr = null;

        if (clientExpirationDateCal != null) {
            expirationDateStr = simpleDateFormat.format(clientExpirationDateCal.getTime());
        }

        return expirationDateStr;
    }

    /**
     * Gets the NotificationManager
     * 
     * @return the NotificationManager
     */
    private static NotificationManager getNotificationManager() {
        // Resolved lazily from the application context, so it works before any Activity exists.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) SmartChatApplication.getContext().
                    getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return notificationManager;
    }
}
