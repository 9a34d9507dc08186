package com.ixvolia.ello.incallui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.CustomHooks;
import com.ixvolia.ello.ui.AdHocMessageFragment;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.SmsSender;

import java.util.ArrayList;

/**
 * Helpers for quick-reply text, sending SMS and deciding whether an incoming call may be answered
 * by SMS.
 */
public class SmsUtils {
    private static final String TAG = SmsUtils.class.getSimpleName();

    /**
     * Set to true just before the compose screen opens for a message-less send. Nothing in this
     * class clears it.
     */
    public static boolean adHocMessagePending = false;

    private static final String preferencesName = null;

    /**
     * Loads the canned response strings.
     */
    public static ArrayList<String> loadCannedResponses2() {
        DebugLog.logDebug(TAG, "loadCannedResponses()...");

        // Load the template strings from SharedPreferences,
        // falling back to the canned responses string array.
        SharedPreferences prefs =
                SmartChatApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        Resources res = SmartChatApplication.getInstance().getResources();
        AppLibRegistry.getAppHost();
        String[] responses = res.getStringArray(CustomHooks.getCannedResponsesArrayId());
        ArrayList<String> list = new ArrayList<String>(responses.length);

        // Entry i comes from preference KEY_CANNED_RESPONSE_PREF_i when that is stored, otherwise
        // from the resource array. With three resource strings and only _1 saved, the list is
        // res[0], saved value, res[2]. The list length always equals the resource array length.
        for (int i = 0; i < responses.length; i++) {
            list.add(i, prefs.getString("KEY_CANNED_RESPONSE_PREF_" + i, responses[i]));
        }
        return list;
    }

    /**
     * When this app is not the default SMS app, the message is handed to the default app to send.
     * Otherwise it is sent directly, or a compose screen opens when message is null.
     */
    public static void sendMessage(String number, String message) {

        boolean defaultSms = AppUtils.isDefaultSmsApp2();
        if (!defaultSms) {
            DebugLog.logInfo(TAG, "Enter sendMsgAsIntent");

            String SMS_PROVIDER = "smsto";
            String recipientStr = SMS_PROVIDER + ":" + number;
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(NgnAppInfo.getContext());

            Uri smsto = Uri.parse(recipientStr);
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsto);
            if (message != null) {
                intent.putExtra("sms_body", message);
            }

            // Without a known default package, any activity handling SENDTO may answer.
            if (defaultSmsPackage != null) {
                intent.setPackage(defaultSmsPackage);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SmartChatApplication.getContext().startActivity(intent);
            DebugLog.logInfo(TAG, "Exit sendMsgAsIntent");
        } else {
            if (message != null) {
                DebugLog.logInfo(TAG, "message != null");
                DebugLog.logInfo(TAG, "Enter sendSMS message: " + message);
                Context context = SmartChatApplication.getContext();
                NgnAppInfo.getContext();
                // Wi-Fi delivery is requested only when both the feature setting and the feature
                // flag allow it.
                SmsSender.sendWiFiSms(context, number, message,
                        FeaturesUtil.isWiFiSMSEnabled() && com.selnevan.ello.ui.util.RegistrationRulesUtil.RegFeatureTags.wifiSms, 0);
            } else {
                DebugLog.logInfo(TAG, "message == null");
                // Set before the activity starts, so the flag is already true when the compose
                // screen comes up.
                adHocMessagePending = true;
                Intent smsIntent = new Intent(SmartChatApplication.getContext(), AdHocMessageFragment.class);
                smsIntent.putExtra("number", number);
                // MULTIPLE_TASK together with NEW_TASK lets each request open its own task instead
                // of reusing an existing one.
                smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                smsIntent.setAction("intent_custom_reject_message");
                SmartChatApplication.getContext().startActivity(smsIntent);
            }

        }

    }

    /**
     * Determines whether or not the "Respond via SMS" feature should be enabled
     * for the specified incoming call.
     * <p>
     * It is allowed only if the call is ringing or waiting, has a non-empty
     * number, and the number's presentation is not restricted.
     */
    public static boolean canRespondViaSms(Call call) {
        // Stays false unless every check below passes.
        boolean result = false;
        DebugLog.logDebug(TAG, "allowRespondViaSmsForCall(" + call + ")...");

        // First some basic sanity checks:
        if (call == null) {
            DebugLog.logWarn(TAG, "allowRespondViaSmsForCall: null ringingCall!");
        } else if ((call.getState() != 3) &&
                (call.getState() != 4)) {
            // The call isn't ringing or call waiting.
            DebugLog.logWarn(TAG, "allowRespondViaSmsForCall: ringingCall not ringing! state = "
                    + call.getState());
        } else {

            // The call is ringing.  But let's make sure that the caller isn't
            // a "blocked" number.

            // We check two separate fields in the Call object:
            // the number and the number presentation.
            String number = call.getNumber();
            DebugLog.logDebug(TAG, "- number: '" + number + "'");
            if (TextUtils.isEmpty(number)) {
                DebugLog.logWarn(TAG, "allowRespondViaSmsForCall: no incoming number!");
            } else {

                int cnapNamePresentation = call.getNumberPresentation();
                DebugLog.logDebug(TAG, "- presentation: " + cnapNamePresentation);
                if (cnapNamePresentation == Call.PRESENTATION_RESTRICTED) {
                    // This is the "PRESENTATION_RESTRICTED" case, which means
                    // that the user explicitly requested caller ID for this
                    // number to be blocked.  Obviously we shouldn't allow
                    // "respond via SMS" in this case.
                    DebugLog.logInfo(TAG, "allowRespondViaSmsForCall: PRESENTATION_RESTRICTED.");
                } else {
                    // Neither of the above cases apply, so we *should*
                    // allow the user to respond via SMS.
                    result = true;
                }
            }
        }

        return result;
    }

}
