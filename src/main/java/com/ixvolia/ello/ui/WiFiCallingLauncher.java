/*
 * Routes a Wi-Fi calling launch. onCreate checks, in order, deactivation, an EXIT extra,
 * permissions, a pending restart or expired token, and a SIM check, and finishes while opening a
 * different screen at each gate. When the SIM check passes, checkEngineState4 either shows the
 * launch screen directly or starts the engine, arms a launch timer and registers a
 * WiFiCallingStateReceiver for engine state and timer broadcasts. handleEngineStart then chooses
 * between settings, service activation and the blacklist screen, and onDestroy removes the
 * receiver if it was registered.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.ixvolia.ello.activation.ui.HandleBlackListActivity;
import com.ixvolia.ello.activation.ui.ServiceActivationStart;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AppUtils.SimCheckType;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

public class WiFiCallingLauncher extends Activity {

    static String logTag = "SmartChat:WiFiCallingLauncher";

    private BroadcastReceiver engineStartReceiver;
    /**
     * Tracks whether engineStartReceiver is registered; onDestroy unregisters only when this is
     * true, because unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    static Intent engineNotStartedIntent = new Intent(
                                            "com.selnevan.ello.ALARM_ENGINE_NOT_YET_STARTED");
    /**
     * If the SIM is absent or unchanged and activation is complete, the registration service and
     * the launch screen are used; every other case goes to service activation or the blacklist
     * screen unless recovery is pending. Both paths finish the activity. A non-null intent is
     * retargeted to NgnRegistrationService and started as a service; checkEngineState4 passes
     * null, so its calls start no service.
     */
    final void handleEngineStart(Intent intent) {
        DebugLog.logInfo(logTag, "handleEngineStart");
        if (ServiceActivationUtil.isSimAbsent(SmartChatApplication.getInstance())
                || ServiceActivationUtil.isSimNotChanged(SmartChatApplication.getInstance())) {
            SmartChatApplication.getInstance();
            if (ServiceActivationUtil.isServiceActivationComplete()) {
                DebugLog.logInfo(logTag, "starting WiFiCalling Settings Screen/About Screen");
                if (!RecoveryOptionUI.isRecoveryPending) {
                    if (intent != null) {
                        intent.setClass(this, NgnRegistrationService.class);
                        DebugLog.logInfo(logTag, "Enter startRegistrationService");
                        this.startService(intent);
                    }
                    showLaunchScreen();
                } else {
                    DebugLog.logInfo(logTag, "Recovery pending service activation set false");
                }

                finish();
                return;
            }
        }
        if (!RecoveryOptionUI.isRecoveryPending) {
            DebugLog.logInfo(logTag,
                    "Starting service activation, Engine is started before");
            Notifications.clearNotifications(this);
            // A blacklisted app is sent to HandleBlackListActivity here too, as the SIM check path does.
            Intent serviceActIntent = new Intent(this, com.selnevan.ello.Engine.initMediaStack().getSettings().getBoolean(
                    ConfigKeys.APP_BLACKLISTED, ConfigKeys.DEFAULT_APP_BLACKLISTED) ? HandleBlackListActivity.class : ServiceActivationStart.class);

            // LAUNCHED_FROM_WIFI_CALLING is written before the activation or blacklist screen is
            // started, and the start_dialer extra travels with that intent.
            com.selnevan.ello.Engine.initMediaStack().getConfigurationService()
                    .putBooleanWithFlag(ConfigKeys.LAUNCHED_FROM_WIFI_CALLING, true, true);

            serviceActIntent.putExtra("start_dialer", true);
            startActivity(serviceActIntent);
        } else {
            DebugLog.logInfo(logTag,
                    "Engine is started before: Recovery pending service activation set false ");
        }
        finish();
    }

    /**
     * Passes false and 0 to manageEngineTimerOnLaunch, the counterpart of the true and 30000 calls
     * in checkEngineState4; being static, it needs no activity instance.
     */
    static void stopEngineStartTimer() {
        DebugLog.logInfo(logTag, "Enter stopEngineStartTimer");
        IxvoliaTimerHandler.getInstance().manageEngineTimerOnLaunch(false, 0L);
    }

    /**
     * When isSerActFlag is false, the launch screen is shown unless recovery is pending, and the
     * activity finishes at once. When it is true and the engine is already started,
     * handleEngineStart(null) runs immediately. Otherwise start is requested, the timer is armed
     * and the receiver is registered, and the activity stays open for broadcasts.
     */
    final void checkEngineState4() {
        DebugLog.logInfo(logTag, "checkEngineState()");
        if (MessagesLauncher.isSerActFlag == false) {
            DebugLog.logInfo(logTag, "MessagesLauncher.isSerActFlag == false");
            if (!RecoveryOptionUI.isRecoveryPending) {
                showLaunchScreen();
            } else {
                DebugLog.logInfo(logTag,
                        "Recovery pending after service activation");
            }
            finish();
        } else {
            DebugLog.logInfo(logTag, "MessagesLauncher.isSerActFlag == true");
            if (com.selnevan.ello.Engine.initMediaStack().isStarted() == false) {
                DebugLog.logWarn(logTag, "Engine not started, start the Engine");
                IxvoliaTimerHandler.getInstance().manageEngineTimerOnLaunch(true, 30000L);
                com.selnevan.ello.Engine.initMediaStack().start();

                // Listens for both the engine state action and the not-yet-started alarm action;
                // receiverRegistered is set so onDestroy can remove it.
                engineStartReceiver = new WiFiCallingStateReceiver(this);

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(NativeService.stateEventAction);
                intentFilter.addAction("com.selnevan.ello.ALARM_ENGINE_NOT_YET_STARTED");
                registerReceiver(engineStartReceiver, intentFilter);

                receiverRegistered = true;

                // Re-checked after registration; if start has already completed, handleEngineStart
                // runs now without waiting for a broadcast.
                if (com.selnevan.ello.Engine.initMediaStack().isStarted()) {
                    handleEngineStart(null);
                } else {

                    IxvoliaTimerHandler.getInstance().manageEngineTimerOnLaunch(
                            true,
                            30000L);
                    com.selnevan.ello.Engine.initMediaStack().start();
                }
            } else {
                handleEngineStart(null);
            }
        }
    }

    private void showLaunchScreen() {
        DebugLog.logInfo(logTag, "showLaunchScreen");
        // The default-SMS promo screen opens only on KitKat or later, when this app is not the
        // default SMS app and pull-back is enabled; every other case opens
        // WiFiCallingSettingsScreen. The promo path writes LAUNCHED_FROM_WIFI_CALLING first and
        // adds FLAG_ACTIVITY_NEW_TASK.
        if (AppUtils.isKitKatOrLater()
                && (!AppUtils.isDefaultSmsApp2())
                && RegistrationRulesUtil.isPullBackEnabled()) {
            Intent intent = new Intent(this,
                    DefaultSMSAppPromoScreenActivity.class);
            com.selnevan.ello.Engine.initMediaStack().getConfigurationService()
                    .putBooleanWithFlag(ConfigKeys.LAUNCHED_FROM_WIFI_CALLING, true, true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            DebugLog.logInfo(logTag,
                    "Pullback not Enabled or not default sms app or version is below kitkat");
            CarrierRules.getInstance();
            CarrierRules.isCarrierSupported();
            startActivity(new Intent(this, WiFiCallingSettingsScreen.class));
        }
    }

    /**
     * If the engine is running when the timer expires, a stateEventAction broadcast with
     * started=true is sent through the NgnAppInfo context; this is one of the actions the receiver
     * from checkEngineState4 is registered for. Otherwise a non-cancelable dialog is shown, whose
     * only button is handled by WiFiCallingDismissListener.
     */
    public final void onEngineStartTimerExpiry() {
        DebugLog.logDebug(logTag, "Enter onEngineStartTimerExpiry");

        if (com.selnevan.ello.Engine.initMediaStack().isStarted()) {
            DebugLog.logDebug(logTag, "Engine started hence sending broadcast");
            DebugLog.logInfo(logTag, " sendEngineStartedBroadcast : ");
            Intent startedIntent = new Intent(NativeService.stateEventAction);
            startedIntent.putExtra("started", true);
            NgnAppInfo.getContext().sendBroadcast(startedIntent);
        } else {

            // show a dialogue engine didn't start properly
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(R.string.engine_not_started_title)
                    .setMessage(R.string.engine_not_started_msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok_string,
                            new WiFiCallingDismissListener(this));

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logInfo(logTag, "onCreate()");
        super.onCreate(savedInstanceState);

        // The deactivated flag is copied into RegistrationRulesUtil.appDeactivated before it is
        // tested, so it is refreshed on every launch, even when the activity then closes.
        boolean isDeactivated = com.selnevan.ello.Engine.initMediaStack().getConfigurationService()
                .getBoolean(ConfigKeys.APP_DEACTIVATED, false);
        RegistrationRulesUtil.appDeactivated = isDeactivated;

        if(isDeactivated) {
            DebugLog.logInfo(logTag, "Not starting any service as deactivate is set to true due to volte Co-exists");
            Intent deactivatedIntent = new Intent(this,DeactivatedActivity.class);
            startActivity(deactivatedIntent);
            finish();
            return;
        }

        // An EXIT extra closes the activity right after the deactivation check, before any
        // permission, token or SIM logic runs.
        if(getIntent().getBooleanExtra("EXIT", false)) {
            DebugLog.logInfo(logTag, "Exit WiFiCallingLauncher Activity()");
            finish();
            return ;
        }

        // Both conditions must hold; a missing permission alone, or a missing battery whitelist
        // entry alone, opens the permission and doze screen and ends here.
        if (AppUtils.targetsMarshmallowOrLater() &&
                (!(AppUtils.areAllPermissionsGranted() && AppUtils.isAppInBatteryWhitelist()))) {
            DebugLog.logWarn(logTag, "All permissions are not granted/ App is not in whitelist.");
            com.ixvolia.ello.ui.AppUtils.showPermissionRequestDozeModeScreen(this, "WiFiCalling");
            finish();
            return;
        }

        // A restart without an expired token shows a toast and returns. An expired token opens
        // HandleNotificationClick and returns too.
        if (com.ixvolia.ello.ui.AppUtils.isExitRequested() || UiHelper.isTokenExpired()) {
            if (!UiHelper.isTokenExpired()) {
                DebugLog.logInfo(logTag,
                        "App is restarting,Please wait");
                Toast.makeText(this,
                        R.string.restarting_app_msg,
                        Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            DebugLog.logInfo(logTag,
                    "Your token value expired. Now, instead of going to WificallingSettings screen, you will need to re-activate again");
            startActivity(new Intent(this, HandleNotificationClick.class));
            finish();
            return;
        } else {
            // routeFlag is set only when neither a restart nor token expiry applies, which is the
            // only path that reaches the SIM check.
            UiHelper.routeFlag = true;
        }
        DebugLog.logInfo(logTag, "checkStartSimState()");
        SimCheckType simCheckType = SimCheckType.REGSITRATION_SIM_CHECK;
        CarrierRules carrierRules = CarrierRules.getInstance();
        String[] plmnList = carrierRules.getPlmnList(this);
        // There are three outcomes. A result of -1 opens activation or the blacklist screen and
        // finishes. A result of 0 shows the dialog the log calls not ready and leaves the activity
        // open. Any other value goes to checkEngineState4.
        final int simRes = AppUtils.performSimCheck(simCheckType, plmnList);
        if (simRes == -1) {
            DebugLog.logInfo(logTag, "displayActivationScreen()");
            if( com.selnevan.ello.Engine.initMediaStack().getConfigurationService().getBoolean(
                    ConfigKeys.APP_BLACKLISTED, ConfigKeys.DEFAULT_APP_BLACKLISTED)) {
                DebugLog.logWarn(logTag, "App BlackListed in WifiCallingLauncher");
                startActivity(new Intent(this, HandleBlackListActivity.class));
            } else {
                startActivity(new Intent(this, ServiceActivationStart.class));
            }
            finish();
        } else if (simRes == 0) {
            DebugLog.logDebug(logTag, "SimState Not Ready");
            AlertDialog alertDialog = (AlertDialog) DialogFactory
                    .dialogWithIconAndButton(this, new
                            SimStateNotReadyOkListener(this));
            alertDialog.show();
        } else {
            DebugLog.logDebug(logTag, "SimState  Ready..Only do checkEngineState");
            checkEngineState4();
        }

        // Applied after all the routing above, including on the -1 path, where finish has already
        // been called.
        com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, this.getResources().getColor(R.color.statusbarbgcolor));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.logInfo(logTag, "onDestroy()");

        if (receiverRegistered) {
            unregisterReceiver(engineStartReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onResume() {
        DebugLog.logInfo(logTag, "onResume()");

        // When the recovery back-press flag is set, it is cleared and the activity finishes, so a
        // single resume consumes it; super.onResume still runs afterwards.
        if (RecoveryOptionUI.isRecoveryUIBackPress) {
            RecoveryOptionUI.isRecoveryUIBackPress = false;
            finish();
        }
        super.onResume();
    }
}
