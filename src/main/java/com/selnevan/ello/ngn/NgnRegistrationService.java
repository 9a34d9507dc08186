/*
 * Handles alarm-driven registration and messaging timers on the IntentService worker thread, one
 * intent at a time in arrival order. Each action string selects one handler: a rule hook in
 * RegistrationRulesUtil, a timer callback on the shared FeatureFlags.instance, a config-pull step
 * on the ConfigPullOnVersion singleton, or the pending-chat resend in ChatResendManager. Null
 * intents and actions that match no branch are dropped without effect. The service keeps no state
 * of its own, and the base class stops it once its queue is empty.
 */
package com.selnevan.ello.ngn;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ui.util.ChatResendManager;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

public class NgnRegistrationService extends IntentService {

    public NgnRegistrationService() {
        // The class name becomes the name of the worker thread that runs onHandleIntent.
        super(NgnRegistrationService.class.getName());
        // With redelivery on, the system restarts the service and hands the same intent back if
        // the process dies before onHandleIntent returns, so a fired alarm is not lost partway
        // through handling.
        setIntentRedelivery(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This is a started service, not a bound service, so we just return null.
        return null;
    }

    @Override
    public void onDestroy() {
        // This logs and lets the base class quit its worker thread. No timers or state are released when the service ends.
        DebugLog.logInfo("SmartChat:NgnRegistrationService", "Enter onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are skipped; a non-null one is compared against the action strings in
        // order, and only the first equal action runs.
        if (intent != null) {
            DebugLog.logInfo("SmartChat:NgnRegistrationService", "intent != null");

            // The system airplane-mode broadcast is routed through the same chain as the app's own
            // alarm actions, and any such intent goes to onAirplaneModeOff.
            if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                DebugLog.logInfo("SmartChat:NgnRegistrationService", "intent action = AIRPLANE_MODE");
                RegistrationRulesUtil.onAirplaneModeOff();
            } else if (intent.getAction().equals("com.selnevan.ello.ALARM_HYSTERESIS_TIMER")) {
                DebugLog.logInfo("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils.INTENT_ALARM_HYSTERESIS_TIMER");
                DebugLog.logDebug("SmartChat:NgnRegistrationService", "Hysteresis fired");
                RegistrationRulesUtil.onHysteresisTimerExpiry();
            } else if (intent.getAction().equals("com.selnevan.ello.ALARM_REGISTRATION_RETRY")) {
                DebugLog.logInfo("SmartChat:NgnRegistrationService", "intent action = com.kinetolib.ims.ALARM_REGISTRATION_RETRY");
                DebugLog.logDebug("SmartChat:NgnRegistrationService", "RegRetry fired");
                FeatureFlags.instance.onRegistrationRetryTimer();
            } else if (intent.getAction().equals("com.selnevan.ello.ALARM_KEEP_ALIVE")) {
                DebugLog.logInfo("SmartChat:NgnRegistrationService", "intent action = com.kinetolib.ims.ALARM_KEEP_ALIVE");
                DebugLog.logDebug("SmartChat:NgnRegistrationService", "KeepAlive fired");
                FeatureFlags.instance.onKeepAliveTimer();
            } else if (intent.getAction().equals("com.selnevan.ello.ALARM_KEEP_ALIVE_MISSED")) {
                DebugLog.logInfo("SmartChat:NgnRegistrationService", "intent action = com.kinetolib.ims.ALARM_KEEP_ALIVE_MISSED");
                DebugLog.logDebug("SmartChat:NgnRegistrationService", "KeepAlivePongTimer fired");
                FeatureFlags.instance.onKeepAliveMissedTimer();
            } else if (intent.getAction().equals("com.selnevan.ello.ALARM_RECEIVED_REFRESH")) {
                DebugLog.logInfo("SmartChat:NgnRegistrationService", "intent action = com.kinetolib.ims.ALARM_RECEIVED_REFRESH");
                DebugLog.logDebug("SmartChat:NgnRegistrationService", "RegRefresh fired");
                FeatureFlags.instance.onRegistrationRefreshTimer();
            } else if (intent.getAction().equals("com.selnevan.ello.ALARM_SOC_TIMER")) {
                DebugLog.logInfo("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils.INTENT_ALARM_SOC_TIMER");
                DebugLog.logDebug("SmartChat:NgnRegistrationService", "MmsDownload/MmIRoveOut/SmsSoc fired");
                // The timers named in the log message share this single action and handler.
                RegistrationRulesUtil.onSocTimerExpiry();
            } else if (intent.getAction().equals("com.selnevan.ello.ALARM_SUBSCRIBE_RECEIVED_REFRESH")) {
                DebugLog.logInfo("SmartChat:NgnRegistrationService",
                        "intent action = NgnIntentUtils.INTENT_ALARM_SUBSCRIBE_RECEIVED_REFRESH");
                DebugLog.logDebug("SmartChat:NgnRegistrationService", "SubscribeRefresh fired");
                FeatureFlags.instance.onSubscribeRefreshTimer();
            } else if (intent.getAction().equals("com.selnevan.ello.ALARM_QOS_UPDATE_MISSED")) {
                DebugLog.logInfo("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils.INTENT_ALARM_QOS_UPDATE_MISSED");
                DebugLog.logDebug("SmartChat:NgnRegistrationService", "QosUpdate fired");
                FeatureFlags.instance.onQosUpdateMissedTimer();
            } else if (intent.getAction().equals("com.selnevan.ello.WIFI_RP_ACK_TIMEOUT")) {
                DebugLog.logInfo("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils.INTENT_ALARM_WIFI_RP_ACK_TIMEOUT");
                DebugLog.logDebug("SmartChat:NgnRegistrationService", "RPAck fired");
                // The handler is called with no message id, so the intent carries no per-message
                // data and the resend works from whatever ChatResendManager already holds.
                ChatResendManager.getInstance().resendPendingMessages();
            } else if (intent.getAction().equals("com.selnevan.ello.ALARM_IPSEC_DPD")) {
                DebugLog.logInfo("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils.INTENT_ALARM_IPSEC_DPD");
                DebugLog.logDebug("SmartChat:NgnRegistrationService", "IpsecDpd fired");
                FeatureFlags.instance.onIpsecDpdTimer();
            } else if (intent.getAction().equals("com.selnevan.ello.ALARM_TOKEN_VALIDITY_TIMER")) {
                DebugLog.logInfo("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils.INTENT_ALARM_ACTIVATION_TOKEN_VALIDITY_TIMER");
                DebugLog.logDebug("SmartChat:NgnRegistrationService", "TokenValidity fired");
                ConfigPullOnVersion.getInstance().onTokenValidityTimerExpiry();
            } else if (intent.getAction().equals("com.selnevan.ello.CALL_WAITING_TIMER")) {
                DebugLog.logInfo("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils.INTENT_CALL_WAITING_TIMER");
                DebugLog.logDebug("SmartChat:NgnRegistrationService", "CallWaiting fired");
                FeatureFlags.instance.onCallWaitingTimer();
            } else if (intent.getAction().equals("com.selnevan.ello.ALARM_VERSION_VALIDITY_TIMER")) {
                DebugLog.logInfo("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils.INTENT_ALARM_ACTIVATION_VERSION_VALIDITY_TIMER");
                DebugLog.logDebug("SmartChat:NgnRegistrationService", "VersionValidity fired");
                // The bare getInstance call has its result discarded; the validity flag is set
                // through a static setter before triggerOtherConfigPull runs, so the pull starts
                // with the flag already true.
                ConfigPullOnVersion.getInstance();
                ConfigPullOnVersion.setVersionValidityFlag(true);
                ConfigPullOnVersion.getInstance().triggerOtherConfigPull();
            } else if (intent.getAction().equals("com.selnevan.ello.ALARM_DEFAULT_MSG_CHK")) {
                DebugLog.logInfo("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils.INTENT_ALARM_DEFAULT_MSG_CHK");
                // Last branch; any other action string falls through the whole chain and is
                // ignored.
                RegistrationRulesUtil.checkDefaultMessaging();
            }
        }
    }
}
