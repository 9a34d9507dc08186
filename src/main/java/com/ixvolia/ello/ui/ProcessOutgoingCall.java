/*
 * Intercepts each dial before the system places it and decides whether the call goes ahead on the
 * cellular path, is redirected to Wi-Fi calling or MMI handling, or is cancelled. onReceive runs
 * its checks in a fixed order: an active video call, handover, a pending cellular reroute, a prior
 * rove-out, the call feature flag, special numbers, fixed maintenance dial strings, and then
 * registration, session limits and SIM layout. A dial is cancelled with setResultData(null), which
 * stops the system from placing it; returning with the result untouched lets the system call
 * proceed. State is shared through static flags on AvCallManager, AppUtils, FeatureFlags and
 * RegistrationRulesUtil, and some of these are read and then cleared here. When both SIM slots are
 * usable, showSIMSelectionDialog hands the choice to a separate activity.
 */
package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.ixvolia.android.incallui.InCallActivity;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.CallRecord;
import com.selnevan.ello.analytics.FailureRecord;
import com.selnevan.ello.analytics.RecordException;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.logging.LoggerService;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ngn.cache.NetworkService;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ussd.GsmMmiCodeParser;

/**
 * Ordered-broadcast receiver for outgoing dials; it has no fields of its own, so all decisions
 * rest on the intent and on static state held elsewhere.
 */
public class ProcessOutgoingCall extends BroadcastReceiver {

    /**
     * Most branches end in one of three ways: the result data is cleared so the system never
     * dials; the number is routed by the app and then the result is cleared; or the method returns
     * with the result untouched so the system places the call itself.
     */
    @Override
    public void onReceive(Context context, Intent aIntent) {
        DebugLog.logDebug("SmartChat:ProcessOutgoingCall", "Enter onReceive : Action : " + aIntent.getAction());
        DebugLog.logDebug("SmartChat:ProcessOutgoingCall", "InCallActivity.sIsVideoCallConnected =>"
            + InCallActivity.sIsVideoCallConnected);
        /*Intercept and destroy all outgoing call during VIDEO */
        if (InCallActivity.sIsVideoCallConnected) {
            // A connected video call blocks every new dial. This check runs before the number is
            // read, so even a null number is cancelled here. The duration argument 1 equals
            // Toast.LENGTH_LONG.
            Toast.makeText(
                context,
                context.getResources().getString(
                    R.string.dialog_make_call_video_call_until_current_video_call_end), 1).show();
            setResultData(null);
            return;
        }

        String number = aIntent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        // Read before the null check so it is available to the later branch; the default constant
        // is used when the key is not set.
        int featureFlag = Engine.initMediaStack().getSettings().getIntSetting(ConfigKeys.CALL_FEATURE_FLAG, ConfigKeys.DEFAULT_CALL_FEATURE_FLAG);
        // A missing number is left to the system untouched, without being cancelled.
        if (number == null) {
            return;
        }
        // During a handover nothing is changed, so the dial continues on the system path.
        if (HandoverUtil.isHOTriggered()) {
            DebugLog.logDebug("SmartChat:ProcessOutgoingCall",
                "Return from ProcessOutgoing Call WO doing anything");
        } else
            if (com.ixvolia.ello.ui.AppUtils.cellularCallRouted) {
                DebugLog
                    .logDebug("SmartChat:ProcessOutgoingCall",
                        "USSD code already placed over cellular and hence do not process");
                // The flag is one-shot. Resetting it means only the first dial after a cellular
                // reroute skips processing; the next dial goes through every check again.
                com.ixvolia.ello.ui.AppUtils.cellularCallRouted = false;
            }
            else
                if (AvCallManager.roveOutDone) {
                    // After a rove-out the result is left as is, so the system places the call
                    // over cellular.
                    DebugLog
                        .logDebug(
                            "SmartChat:ProcessOutgoingCall",
                            "Call established via Cellular if a cellular call is already in progress (irrespective of registered or not");
                }

                else
                    if (featureFlag == 0 || featureFlag == 1048576) {
                        DebugLog.logDebug("SmartChat:ProcessOutgoingCall", "");
                        // A feature flag of 0 or 1048576 cancels every dial that gets this far.
                        // For example, with flag 0 the user sees the wait toast and no routing is
                        // attempted.
                        Toast.makeText(context, context
                            .getString(R.string.dialog_wait_until_current_call_done),
                            Toast.LENGTH_LONG).show();
                        setResultData(null);
                    } else {
                        // Read once here and only consulted later in the registered branch.
                        boolean isWiFiCallingEnabled = FeaturesUtil.isWiFiCallingFeatureEnabled(context);
                        boolean isRecognizedCode = (number.contains("*") || number.contains("#"));
                        DebugLog.logDebug("SmartChat:ProcessOutgoingCall", "featureCodeDialed : "
                            + isRecognizedCode);
                        // Cleared on every pass, so only the special-number branch below leaves
                        // pendingResume true with pendingNumber set.
                        AvCallManager.pendingResume = false;
                        CarrierRules appHost = AppLibRegistry.getAppHost();
                        // Special numbers are not cancelled. The system places them over cellular,
                        // and the number is kept in pendingNumber for later use by AvCallManager.
                        if (appHost != null && appHost.isSpecialNumber(number)) {
                            DebugLog.logInfo("SmartChat:ProcessOutgoingCall", "Dialed mumber is EmergencyNumber");
                            AvCallManager.pendingResume = true;
                            AvCallManager.pendingNumber = number;
                            DebugLog.logInfo("SmartChat:ProcessOutgoingCall",
                                "EmergencyNumber : Place over Cellular");
                            // With pull-back enabled the MMI-processing hook is told that
                            // processing started, passing null because no number is routed by the
                            // app.
                            if (RegistrationRulesUtil.isPullBackEnabled()) {
                                RegistrationRulesUtil.onMMICallProcessingStarted(null);
                            }
                        } else {
                            // Set only by the fixed maintenance strings below. They are compared
                            // exactly, so a string with any extra character falls through to
                            // normal routing.
                            boolean code = false;
                            AppLibRegistry.getAppHost();
                            if (number.equals("##7363**")) {
                                // Just send the logs ...
                                LoggerService.sendLogs();
                                code = true;
                            } else
                                if (number.equals("##564**")) {
                                    // Toggles the debug log level and releases the log files.
                                    code = true;
                                    // The toast reports the level reached after the toggle. If the
                                    // level is neither debugLevel nor warnLevel, no toast is
                                    // shown.
                                    DebugLog.toggleDebugAndReleaseLogs();
                                    if (DebugLog.getCurrentLevel() == DebugLog.debugLevel) {
                                        Toast.makeText(context, context.getString(R.string.enabling_debug_log) + context.getString(R.string.enabling_debug_log_message), Toast.LENGTH_SHORT).show();
                                    } else
                                        if (DebugLog.getCurrentLevel() == DebugLog.warnLevel) {
                                            Toast.makeText(context, context.getString(R.string.enabling_debug_log) + context.getString(R.string.disabling_debug_log_message), Toast.LENGTH_SHORT).show();
                                        }
                                } else
                                    if (number.equals("##274**")) {
                                        code = true;
                                        // This branch clears the result itself; the shared check
                                        // below clears it a second time with the same effect.
                                        setResultData(null);
                                        // The return value is the new state after toggling and
                                        // selects the toast text.
                                        boolean remotetestenabled = RemoteTestUtil.toggleRemoteTest();
                                        if (remotetestenabled) {
                                            Toast.makeText(context, context.getString(R.string.enable_remotetest_flow), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(context, context.getString(R.string.disable_remotetest_flow), Toast.LENGTH_LONG).show();
                                        }
                                    }
                            // Maintenance strings are always cancelled, so they never reach the
                            // network.
                            if (code) {
                                setResultData(null);
                            } else {
                                // Requires both the mmtel tag and registration. When mmtel is set
                                // but registration is not, neither this branch nor the else-if
                                // below runs, and the dial proceeds untouched.
                                if (RegistrationRulesUtil.RegFeatureTags.mmtel && FeatureFlags.registered
                                    && number != null) {
                                    // With Wi-Fi calling off, nothing is changed and the system
                                    // places the call.
                                    if (isWiFiCallingEnabled) {
                                        DebugLog
                                            .logDebug(
                                                "SmartChat:ProcessOutgoingCall",
                                                "NgnAVSession.isConferenceCallRunning(): "
                                                    + AvSession.isConferenceCallRunning());
                                        // checking for already max conferencing call session count exceeding then not initiate call
                                        // only initiate call when any any of conference call is currently going on.
                                        int avSessionCount = AvSession.getSessionCount();
                                        // Example: two sessions with no conference running means
                                        // the dial is cancelled; two sessions with a conference
                                        // running, or one session, means it is allowed.
                                        if (avSessionCount == 2 && !AvSession.isConferenceCallRunning()) {
                                            DebugLog.logInfo("SmartChat:ProcessOutgoingCall",
                                                "Can't allow more than 2 Call");
                                            Toast.makeText(
                                                context,
                                                context.getString(R.string.dialog_max_sessionCount_reached),
                                                Toast.LENGTH_LONG).show();
                                            setResultData(null);
                                        } else {
                                            AppLibRegistry.getAppHost();
                                            // An MMI already in progress lets this dial reach the
                                            // system untouched. Clearing the flag means only one
                                            // dial is passed through this way.
                                            if (RegistrationRulesUtil.isMmiProcessing()) {
                                                DebugLog.logInfo(
                                                    "SmartChat:ProcessOutgoingCall",
                                                    "isRouteUSSDover cellular is true, so returning from here");
                                                AppLibRegistry.getAppHost();
                                                RegistrationRulesUtil.clearMmiFlag();
                                            } else {
                                                // The dial is cancelled while another call rings or
                                                // is being set up.
                                                if (AvCallManager.hasCallRingingSession()
                                                    || AvCallManager.isIncomingSession()
                                                    || AvCallManager.isInProgressSession()) {
                                                    // SmartChat is already in a call, not initiating another call
                                                    DebugLog
                                                        .logInfo("SmartChat:ProcessOutgoingCall",
                                                            "Unable to place the call while another call is ringing/incoming/inprogress state");
                                                    // The busy check covers ringing, incoming and
                                                    // in-progress sessions, and the dial is cancelled
                                                    // for any of them.
                                                    Toast.makeText(
                                                        context,
                                                        context.getString(R.string.dialog_unable_to_make_call),
                                                        Toast.LENGTH_LONG).show();
                                                    setResultData(null);
                                                } else {
                                                    GsmMmiCodeParser gsmMmiParser = null;
                                                    NgnAppInfo.getContext();
                                                    // A non-null parser means the string is handled as
                                                    // an MMI command in the routing below; null sends it
                                                    // down the ordinary call path.
                                                    gsmMmiParser = GsmMmiCodeParser.fromDialString(number);
                                                    // Numbers the host accepts go over cellular. The MMI
                                                    // parse above is not used on this path.
                                                    if (appHost != null && appHost.canSendTo(number)) // return special or local number
                                                    {
                                                        DebugLog
                                                            .logInfo(
                                                                "SmartChat:ProcessOutgoingCall",
                                                                "The numbers dialed are emergency or local service numbers. Processing over cellular.");
                                                        // With pull-back enabled the number goes to the
                                                        // MMI-processing hook and the result stays
                                                        // untouched, so the system dials it. Otherwise the
                                                        // app routes it over cellular and cancels the system
                                                        // dial.
                                                        if (RegistrationRulesUtil.isPullBackEnabled()) {
                                                            RegistrationRulesUtil.onMMICallProcessingStarted(number);
                                                        } else {
                                                            com.ixvolia.ello.ui.AppUtils.routeOverCellularNetwork(number, false); // Emergency and local service calls are routed over cellular.
                                                            setResultData(null);
                                                        }
                                                    } else {
                                                        // On dual-SIM devices the SIM slot has to be chosen.
                                                        // Single-SIM devices take the else branch at the
                                                        // bottom of this block.
                                                        if (AppUtils.hasDualSim()) { // Dual SIM
                                                            DebugLog.logInfo("SmartChat:ProcessOutgoingCall", "DUAL SIM Flow");
                                                            DeviceManager deviceManager = DeviceManager
                                                                .getInstance(context);
                                                            DebugLog.logDebug("SmartChat:ProcessOutgoingCall",
                                                                "CallRouteTimerFlag() : "
                                                                    + AppUtils.isAlarmScheduled());
                                                            // On this path the dial is blocked only when exactly
                                                            // one session exists. With zero or two sessions the
                                                            // result stays untouched and the system dials.
                                                            if (deviceManager.isSmsIntent(aIntent)) {
                                                                // A call on SIM1 is not allowed while a call is active on SIM0
                                                                avSessionCount = AvSession.getSessionCount();
                                                                if (avSessionCount == 1) {
                                                                    DebugLog.logDebug("SmartChat:ProcessOutgoingCall",
                                                                        "Cannot place a call on SIM1 while there is a call on SIM0");
                                                                    Toast.makeText(context, context.getString(R.string.dialog_unable_to_send_sms), Toast.LENGTH_LONG).show();
                                                                    setResultData(null);
                                                                }
                                                            } else {
                                                                // While the call-route alarm is scheduled, this
                                                                // whole block is skipped and the dial continues
                                                                // unchanged.
                                                                if (!AppUtils.isAlarmScheduled()) {
                                                                    DebugLog.logDebug("SmartChat:ProcessOutgoingCall",
                                                                        "Build.MANUFACTURER : " + Build.MANUFACTURER + " Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);
                                                                    // The single-slot path is taken when either slot is
                                                                    // not ready, or for one manufacturer on Android M
                                                                    // and later even when both are ready. Example: both
                                                                    // slots ready on another device shows the selection
                                                                    // dialog; only slot 1 ready uses slot 1; neither
                                                                    // ready routes nothing, but the dial is still
                                                                    // cancelled below.
                                                                    if ((Build.MANUFACTURER.equalsIgnoreCase("Huawei") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                                                        || (TelephonyInfo.getInstance(context).getSimState(0) != TelephonyManager.SIM_STATE_READY)
                                                                        || (TelephonyInfo.getInstance(context).getSimState(1) != TelephonyManager.SIM_STATE_READY)) {
                                                                        if (TelephonyInfo.getInstance(context)
                                                                            .getSimState(0) == TelephonyManager.SIM_STATE_READY) {
                                                                            DebugLog.logDebug("SmartChat:ProcessOutgoingCall", "Only SIM Slot 0 is ready. Initiate call using SIM Slot 0");
                                                                            // An MMI dialed during an active session is refused.
                                                                            // The early return skips the shared cancel and the
                                                                            // analytics upload below.
                                                                            if (gsmMmiParser != null) {
                                                                                if (AvCallManager.isActiveSession2()) { // like ongoing call
                                                                                    setResultData(null); // place outgoing call to none and break
                                                                                    Toast.makeText(context, R.string.dialog_dual_sim_mmi_failed, Toast.LENGTH_SHORT).show();
                                                                                    return;
                                                                                } else {
                                                                                    DebugLog.logDebug("SmartChat:ProcessOutgoingCall", "GsmMmiParser is NOT Null,Route MMI over IP or cellular ");
                                                                                    // The MMI is routed by the app, and the shared check
                                                                                    // below cancels the system dial.
                                                                                    com.ixvolia.ello.ui.AppUtils.routeMmiCommand(context,
                                                                                        number, gsmMmiParser);
                                                                                }
                                                                            } else {
                                                                                // The same registration test as the outer branch
                                                                                // decides between Wi-Fi and the cellular
                                                                                // subscription on slot 0.
                                                                                if (RegistrationRulesUtil.RegFeatureTags.mmtel && FeatureFlags.registered) {
                                                                                    DebugLog.logDebug("SmartChat:ProcessOutgoingCall", "Device registered. Place call over Wi-Fi");
                                                                                    com.ixvolia.ello.ui.AppUtils.routeCallOverWifi(number); // call over wifi
                                                                                } else {
                                                                                    DebugLog.logDebug("SmartChat:ProcessOutgoingCall", "Device NOT registered. Place call over Cellular");
                                                                                    DeviceManager.getInstance(context).setDefaultSmsSubscription(context, number, 0);
                                                                                }
                                                                            }
                                                                        } else {
                                                                            if (TelephonyInfo.getInstance(context).getSimState(1) == TelephonyManager.SIM_STATE_READY) {
                                                                                DebugLog.logDebug("SmartChat:ProcessOutgoingCall", "Only SIM Slot 1 is ready. Initiate call using SIM Slot 1");
                                                                                // Slot 1 only gets ordinary routing; an MMI parse is
                                                                                // not consulted on this path.
                                                                                DeviceManager.getInstance(context).setDefaultSmsSubscription(context, number, 1);
                                                                            }
                                                                        }
                                                                    } else {
                                                                        DebugLog.logDebug("SmartChat:ProcessOutgoingCall", "Both the SIMS are ready. Display SIM selection dialog");
                                                                        showSIMSelectionDialog(context, number);
                                                                    }
                                                                    // Reached from every path in this block except the
                                                                    // early MMI return. It cancels the system dial
                                                                    // because routing has already been started above or
                                                                    // handed to the dialog.
                                                                    setResultData(null);
                                                                    boolean isDualImsRegInfoDeviceInfoAllowed = Engine.initMediaStack().getSettings().getBooleanSetting(ConfigKeys.DUAL_IMS_REG_INFO_DEVICE_INFO, ConfigKeys.DEFAULT_DUAL_IMS_REG_INFO_DEVICE_INFO);
                                                                    // Device info is uploaded only when the setting is
                                                                    // true.
                                                                    if (isDualImsRegInfoDeviceInfoAllowed) {
                                                                        // The dumped intent extras are uploaded as a
                                                                        // device-info event under the dual-SIM outgoing-call
                                                                        // failure type.
                                                                        String callInfo = com.ixvolia.ello.ui.AppUtils.dumpIntentExtras(aIntent);
                                                                        AnalyticsUtil.uploadDeviceInfoEvent(FailureRecord.FailureType.DUAL_SIM_OUTGOING_CALL_INTENT, callInfo);
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            // Single-SIM path: either outcome here cancels the
                                                            // system dial, and the app performs any routing.
                                                            if (gsmMmiParser != null) {
                                                                if (AvCallManager.isActiveSession2()) { // like ongoing call
                                                                    setResultData(null);
                                                                    Toast.makeText(context, R.string.dialog_dual_sim_mmi_failed, Toast.LENGTH_SHORT).show();
                                                                } else {
                                                                    DebugLog.logDebug("SmartChat:ProcessOutgoingCall", "GsmMmiParser is NOT Null,Route MMI over IP or cellular ");
                                                                    com.ixvolia.ello.ui.AppUtils.routeMmiCommand(context, number, gsmMmiParser);
                                                                    setResultData(null);
                                                                }
                                                            } else // gsmMmiParser is null which mean normal outgoing call
                                                            {
                                                                DebugLog.logInfo("SmartChat:ProcessOutgoingCall", "Process Outgoing call consumed. Initiate call via InCallUI");
                                                                // The system dial is cancelled before the app starts
                                                                // its own Wi-Fi call.
                                                                setResultData(null);
                                                                com.ixvolia.ello.ui.AppUtils.routeCallOverWifi(number);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else
                                    if (!RegistrationRulesUtil.RegFeatureTags.mmtel && number != null) {
                                        DebugLog.logDebug("SmartChat:ProcessOutgoingCall",
                                            "App is not registered on Wifi: phoneNumber: "
                                                + number);
                                        NgnAppInfo.getContext();
                                        GsmMmiCodeParser gsmMmiParser = GsmMmiCodeParser
                                            .fromDialString(number);

                                        if (gsmMmiParser != null) {
                                            DebugLog
                                                .logDebug("SmartChat:ProcessOutgoingCall",
                                                    "GsmMmiParser is NOT Null, MMI code is dialled.Start MMIRoveoutTimer and place call over cellular");
                                            // The setting is in seconds and is scaled to
                                            // milliseconds. With the default of 60 the timer gets
                                            // 60000.
                                            long timeInterval = Engine.initMediaStack().getSettings()
                                                .getIntSetting(ConfigKeys.MMI_ROVEOUT_TIMER_KEY, 60) * 1000;
                                            // The rove-out timer starts before the MMI is sent
                                            // over cellular.
                                            IxvoliaTimerHandler.getInstance()
                                                .manageMmiRoveoutTimer(timeInterval);
                                            com.ixvolia.ello.ui.AppUtils.routeOverCellularNetwork(number, false);
                                            setResultData(null);
                                            // Analytics code begin.
                                            int networkType = NetworkService.getNetworkCallType();
                                            boolean isRoaming = CellularStateMonitor.getRoamingState();
                                            long recordID = AnalyticsUtil
                                                .onCallStarted(CallRecord.CallDirection.USSD, isRoaming, networkType, 0);
                                            try {
                                                AnalyticsUtil.CallOrigin callOrigin = AnalyticsUtil.CallOrigin.MO;
                                                AnalyticsUtil
                                                    .onCallEnd2(recordID, "NORMAL",
                                                        0, 0);
                                            } catch (RecordException e) {
                                                e.printStackTrace();
                                            }
                                            // Analytics code end.
                                        }
                                    }

                            }
                        }

                    }
    }

    /**
     * Starts SCTransparentActivity with the selection flag and the number, and the activity then
     * places the call. The dial is cancelled here and again by the caller.
     */
    private void showSIMSelectionDialog(Context mContext, String number) {
        DebugLog.logDebug("SmartChat:ProcessOutgoingCall", "start showSIMSelectionDialog : phoneNumber : " + number);
        Intent i = new Intent(mContext, SCTransparentActivity.class);
        i.putExtra("simSelection", true);
        i.putExtra("contact_number", number);
        // Needed because the activity is started from a receiver context rather than from an
        // activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
        setResultData(null);
        DebugLog.logDebug("SmartChat:ProcessOutgoingCall", "showSIMSelectionDialog exit");
    }
}
