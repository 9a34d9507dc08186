/*
 * Acts as a gate before launch, checking runtime permissions first and then the
 * battery-optimisation whitelist, and showing a title and details for whichever is missing. Each
 * tap of the action button moves one step forward: it requests the permissions, asks for
 * whitelisting, or, once both are satisfied, runs a SIM check. After the SIM check comes an engine
 * start, and finally routing to the next screen based on activation state, SIM state, default-SMS
 * status and launchType. progressDialog and the engine-start receiver are shared between the
 * engine check and handleEngineStart, and the receiver is registered in checkEngineState2 and
 * released in onDestroy.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.activation.ui.HandleBlackListActivity;
import com.ixvolia.ello.activation.ui.ServiceActivationStart;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.util.List;

public class AppPermissionsDozeModeRequestScreen extends Activity implements View.OnClickListener
{
    TextView titleText              = null;
    TextView detailText             = null;
    private Button actionButton     = null;
    /**
     * Taken from the "LaunchType" extra; an empty value or "Messages" in any letter case selects
     * the messaging route, and any other value selects the settings route.
     */
    private String launchType       = "";

    /**
     * Set when the engine-start receiver is registered, so onDestroy unregisters only what was
     * registered.
     */
    private boolean receiverRegistered    = false;

    private BroadcastReceiver engineStartReceiver;
    private Dialog progressDialog;
    /**
     * Public static flag that is true from onCreate until onDestroy, readable by other classes
     * without an instance.
     */
    public static boolean isVisible       = false;

    static void stopEngineStartTimer()
    {
        DebugLog.logInfo("SmartChat:AppPermissionsDozeModeRequestScreen", "Enter stopEngineStartTimer");
        // Passing false with a zero delay turns off the launch timer that checkEngineState2 arms
        // with 30000 ms.
        IxvoliaTimerHandler.getInstance().manageIPCEngineTimerOnLaunch(false, 0L);
    }

    final void handleEngineStart(Intent intent)
    {
        DebugLog.logInfo("SmartChat:AppPermissionsDozeModeRequestScreen", "handleEngineStart");

        // Any "please wait" dialog from the engine check or the SIM check is dismissed first,
        // whichever route follows.
        if (null != progressDialog)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // The activation route at the bottom is reached when the SIM has changed or activation is
        // incomplete; both other outcomes finish here without reaching it.
        if(ServiceActivationUtil.isSimNotChanged(SmartChatApplication.getInstance()))
        {
            SmartChatApplication.getInstance();
            if(ServiceActivationUtil.isServiceActivationComplete())
            {
                if(!ServiceActivationUtil.isSimAbsent(SmartChatApplication.getInstance()))
                {
                    DebugLog.logInfo("SmartChat:AppPermissionsDozeModeRequestScreen",
                            "starting conversationlists");
                    if(!RecoveryOptionUI.isRecoveryPending)
                    {
                        // A null intent means the caller found the engine already started, so no
                        // registration service is started; a received broadcast intent is
                        // redirected to NgnRegistrationService.
                        if(null != intent)
                        {
                            intent.setClass(this, NgnRegistrationService.class);
                            DebugLog.logInfo("SmartChat:AppPermissionsDozeModeRequestScreen",
                                "Enter startRegistrationService");
                            startService(intent);
                        }

                        // Settings route: the SMS promo opens only on KitKat or later when this
                        // app is not the default SMS app and pull-back is enabled, and the
                        // settings flag is stored as true; any other case opens
                        // WiFiCallingSettingsScreen.
                        if(!launchType.equalsIgnoreCase("Messages") && !launchType.equals(""))
                        {
                            if(AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2() &&
                                RegistrationRulesUtil.isPullBackEnabled())
                            {
                                Intent i = new Intent(this, DefaultSMSAppPromoScreenActivity.class);
                                Engine.initMediaStack().getSettings()
                                    .putBooleanWithFlag(ConfigKeys.SMS_PROMO_LAUNCHED_FROM_SETTINGS, true, true);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                            else
                            {
                                DebugLog.logInfo("SmartChat:AppPermissionsDozeModeRequestScreen",
                                    "Pullback not Enabled or not default sms app or version is below kitkat");
                                Intent i = new Intent(this, WiFiCallingSettingsScreen.class);
                                startActivity(i);
                            }
                        }
                        else
                        {
                            // Messaging route: the promo opens, with the settings flag stored as
                            // false, whenever this app is not the default on KitKat or later,
                            // without the pull-back check; otherwise the conversation list opens
                            // with "value" set to true.
                            if(AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2())
                            {
                                Intent i = new Intent(this, DefaultSMSAppPromoScreenActivity.class);
                                Engine.initMediaStack().getSettings()
                                    .putBooleanWithFlag(ConfigKeys.SMS_PROMO_LAUNCHED_FROM_SETTINGS, false, true);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                            else
                            {
                                Intent i = new Intent(this, ConversationLists.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("value", true);
                                startActivity(i);
                            }
                        }
                    }
                    else
                    {
                        DebugLog.logInfo("SmartChat:AppPermissionsDozeModeRequestScreen",
                        "Recovery pending do not launch CLV");
                    }
                }
                // When the SIM is absent, the screen still finishes here but no next screen is
                // opened.
                finish();
                return;
            }
        }
        DebugLog.logInfo("SmartChat:AppPermissionsDozeModeRequestScreen",
        "Action state event Starting service activation, from MessagesLauncher");
        Intent i = new Intent(this, ServiceActivationStart.class);
        // The start_dialer extra is sent along to ServiceActivationStart.
        i.putExtra("start_dialer", true);
        startActivity(i);
        finish();
    }

    final void checkEngineState2()
    {
        DebugLog.logInfo("SmartChat:AppPermissionsDozeModeRequestScreen", "checkEngineState()");
        // The flag from MessagesLauncher decides whether the engine must be running before
        // routing; when it is false, routing goes ahead without the engine.
        if(MessagesLauncher.isSerActFlag)
        {
            if(!Engine.initMediaStack().isStarted())
            {
                DebugLog.logDebug("SmartChat:AppPermissionsDozeModeRequestScreen", "Engine not started, start the Engine");
                progressDialog = DialogFactory.
                    progressDialog(this, this.getString(R.string.ngn_please_wait));
                DebugLog.logDebug("SmartChat:AppPermissionsDozeModeRequestScreen", "Show Please Wait Progress Dialog ");
                progressDialog.show();
                // A 30-second launch timer is armed before start() is called.
                IxvoliaTimerHandler.getInstance().manageIPCEngineTimerOnLaunch(true, 30000L);
                Engine.initMediaStack().start();
                engineStartReceiver = new DozeModeReceiver (this);
                IntentFilter serviceActivationIntentFilter = new IntentFilter();
                serviceActivationIntentFilter.addAction (NativeService.stateEventAction);
                // The receiver is registered before the second isStarted check, so a start that
                // finishes after that check still reaches handleEngineStart through
                // DozeModeReceiver.
                registerReceiver (engineStartReceiver, serviceActivationIntentFilter);
                receiverRegistered = true;
                if(Engine.initMediaStack().isStarted())
                {
                    handleEngineStart(null);
                }
                else
                {
                    // Still not started: the 30-second timer is armed again and start() is called
                    // a second time, and the registered receiver waits for the state event.
                    IxvoliaTimerHandler.getInstance().manageIPCEngineTimerOnLaunch(true, 30000L);
                    Engine.initMediaStack().start();
                }
            }
            else
            {
                handleEngineStart(null);
            }
        }
        else
        {
            if(!RecoveryOptionUI.isRecoveryPending)
            {
                // Unlike the settings route in handleEngineStart, this promo check has no
                // pull-back condition, and it is applied to both launch types.
                if(AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2())
                {
                    Intent i = new Intent(this, DefaultSMSAppPromoScreenActivity.class);
                    Engine.initMediaStack().getSettings()
                        .putBooleanWithFlag(ConfigKeys.SMS_PROMO_LAUNCHED_FROM_SETTINGS, false, true);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
                else
                {
                    Intent i = null;
                    if(!launchType.equalsIgnoreCase("Messages") && !launchType.equals("")) {
                        i = new Intent(this, WiFiCallingSettingsScreen.class);
                    } else {
                        i = new Intent(this, ConversationLists.class);
                    }
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
            else
            {
                DebugLog.logInfo("SmartChat:AppPermissionsDozeModeRequestScreen", "Recovery pending after service activation");
            }
            // Finishes whether or not a screen was opened, including when recovery is pending.
            finish();
        }
    }

    private void checkStartSimState2()
    {
        DebugLog.logInfo("SmartChat:AppPermissionsDozeModeRequestScreen", "checkStartSimState()");
        AppUtils.SimCheckType simCheckType = AppUtils.SimCheckType.REGSITRATION_SIM_CHECK;
        CarrierRules.getInstance();
        // performSimCheck returns -1 when activation or blacklist handling is needed, 0 when the
        // SIM is not ready, and any other value to continue to the engine check.
        int simState = AppUtils.performSimCheck(simCheckType, CarrierRules.getPlmnList(this));
        if (simState == -1) {
            DebugLog.logInfo("SmartChat:AppPermissionsDozeModeRequestScreen", "displayActivationScreen()");
            // A stored blacklist flag sends the user to HandleBlackListActivity instead of
            // activation.
            if(Engine.initMediaStack().getSettings()
                .getBoolean(ConfigKeys.APP_BLACKLISTED, ConfigKeys.DEFAULT_APP_BLACKLISTED))
            {
                DebugLog.logWarn("SmartChat:AppPermissionsDozeModeRequestScreen", "App BlackListed in MessageLauncher");
                Intent activationActivity = new Intent(this, HandleBlackListActivity.class);
                startActivity(activationActivity);
            }
            else
            {
                Intent i = new Intent(this, ServiceActivationStart.class);
                this.startActivity(i);
            }
            finish ();
        } else if (simState == 0) {
            DebugLog.logError("SmartChat:AppPermissionsDozeModeRequestScreen", "SimState Not Ready");
            DozeModeAlertOkListener alertOkListener = new DozeModeAlertOkListener(this);
            // The progressDialog field is replaced here, so handleEngineStart later dismisses this
            // instance if it is still set.
            progressDialog = DialogFactory.
                    progressDialog(this, this.getString(R.string.ngn_please_wait));
            // The OK alert is shown only when the progress dialog reports that it is not showing.
            if (!progressDialog.isShowing()) {
                AlertDialog alertDialog = (AlertDialog) DialogFactory.
                        dialogWithIconAndButton(this, alertOkListener);
                DebugLog.logDebug("SmartChat:AppPermissionsDozeModeRequestScreen", "Show Please Wait Progress Dialog ");
                alertDialog.show();
            }
        } else {
            DebugLog.logDebug("SmartChat:AppPermissionsDozeModeRequestScreen", "SimState  Ready..Only do checkEngineState");
            checkEngineState2();
        }
    }
    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.action_btn:
            {
                List<String> permissionsDeniedList = AppUtils.getRequiredPermissions();
                DebugLog.logInfo("SmartChat:AppPermissionsDozeModeRequestScreen",
                    "permissionsDeniedList.size() : " + permissionsDeniedList.size());
                // Missing permissions come first; the whitelist and SIM steps wait until a later
                // tap or the permission result.
                if (permissionsDeniedList.size() > 0)
                {
                    String[] permissions = new String[permissionsDeniedList.size()];
                    permissions = permissionsDeniedList.toArray (permissions);
                    // Request code 124 must match the case in onRequestPermissionsResult, or the
                    // result falls through to the default case.
                    requestPermissions (permissions, 124);
                }
                else if (!AppUtils.isAppInBatteryWhitelist())
                {
                    String batterySettingsMessage
                        = getString(R.string.addToAppWhitelistDialogMsg);

                    // Positive opens battery-optimisation handling through
                    // BatteryOptimizationSettingsListener, and negative goes to
                    // DozeModeTextUpdateListener.
                    new AlertDialog.Builder (this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle (getString(R.string.addToAppWhitelistTitle))
                        .setMessage (batterySettingsMessage)
                        .setPositiveButton (getString(R.string.addToAppWhitelistOk),
                                new BatteryOptimizationSettingsListener (this))
                        .setNegativeButton (getString (R.string.addToAppWhitelistCancel),
                                new DozeModeTextUpdateListener(this))
                        .create ()
                        .show();
                }
                else
                {
                    checkStartSimState2();
                }
            }
            break;

            default :
            break;
        }
    }

    @Override
    protected void onCreate (Bundle bundle)
    {
        DebugLog.logInfo("SmartChat:AppPermissionsDozeModeRequestScreen", "onCreate Enter");
        super.onCreate (bundle);
        setContentView (R.layout.app_requirements_doze_mode_change);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Extras may be absent, in which case launchType stays "" and the messaging route
            // applies.
            this.launchType = extras.getString("LaunchType", "");
        }
        DebugLog.logDebug("SmartChat:AppPermissionsDozeModeRequestScreen", "LaunchType : " + launchType);
        titleText    = (TextView)findViewById (R.id.msgTitle);
        detailText   = (TextView)findViewById (R.id.msgDetails);
        actionButton = (Button) findViewById(R.id.action_btn);
        if (AppUtils.getRequiredPermissions().size() > 0)
        {
            DebugLog.logWarn("SmartChat:AppPermissionsDozeModeRequestScreen",
                "All permissions are not granted");
            titleText.setText(R.string.appPermissionsMissingMsg);
            AppLibRegistry.getAppHost();
            detailText.setText(R.string.appPermissionsMissingDetails);
            NgnAppInfo.getContext();
            // Registration status is recorded only after service activation has completed; before
            // that the text is updated alone.
            if(ServiceActivationUtil.isServiceActivationComplete())
            {
                RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_APP_PERMISSIONS_DENIED);
            }
        }
        else if (!AppUtils.isAppInBatteryWhitelist())
        {
            DebugLog.logWarn("SmartChat:AppPermissionsDozeModeRequestScreen",
                "App is not in Whitelist");
            titleText.setText(R.string.addToAppWhitelistTitle);
            AppLibRegistry.getAppHost();
            detailText.setText(R.string.addToAppWhitelistMsg);
            NgnAppInfo.getContext();
            if(ServiceActivationUtil.isServiceActivationComplete())
            {
                RegistrationRulesUtil.setCurrentRegStatus(
                    RegistrationRulesUtil.RegStatus.STATUS_APP_NOT_IN_WHITELIST);
            }
        }
        else
        {
            // Both requirements already hold, so the app library is notified and the screen closes
            // without waiting for a tap.
            AppLibRegistry.appLib.onAppRequirementsSatisfied();
            finish ();
        }

        // finish() only schedules teardown, so these lines still run after it and isVisible
        // becomes true until onDestroy clears it.
        actionButton.setOnClickListener(this);
        isVisible = true;
    }

    @Override
    protected void onDestroy ()
    {
        super.onDestroy();
        if (receiverRegistered)
        {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // hence the guard.
            unregisterReceiver (engineStartReceiver);
            receiverRegistered = false;
        }
        isVisible = false;
    }

    /** {@inheritDoc}*/
    @Override
    protected void onPause ()
    {
        super.onPause();
        DebugLog.logInfo ("SmartChat:AppPermissionsDozeModeRequestScreen", "onPause");
    }

    /* Callback received when a permissions request has been completed. */
    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String[] permissions,
                                            int[] grantResults)
    {
        switch (requestCode)
        {
            case 124 :
            {
                DebugLog.logInfo("SmartChat:AppPermissionsDozeModeRequestScreen",
                    "onRequestPermissionsResult");
                // All permissions are checked again through AppUtils instead of reading
                // grantResults.
                if (AppUtils.areAllPermissionsGranted())
                {
                    // If granted but not whitelisted, only the text changes, so the next button
                    // tap opens the whitelist dialog.
                    if (!AppUtils.isAppInBatteryWhitelist()) {
                        DebugLog.logInfo("SmartChat:AppPermissionsDozeModeRequestScreen",
                            "App is not in Whitelist. Add to whitelist");
                        titleText.setText(R.string.addToAppWhitelistTitle);
                        AppLibRegistry.getAppHost();
                        detailText.setText(R.string.addToAppWhitelistMsg);
                        NgnAppInfo.getContext();
                        if(ServiceActivationUtil.isServiceActivationComplete()) {
                                RegistrationRulesUtil.setCurrentRegStatus(
                                    RegistrationRulesUtil.RegStatus.STATUS_APP_NOT_IN_WHITELIST);
                        }
                    } else {
                        checkStartSimState2();
                    }
                }
                else
                {
                    // If any permission is refused, control passes to the denied screen, which
                    // lists what is missing.
                    Intent intent = new Intent(this, AppPermissionsDeniedScreen.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish ();
                }
            }
            break;

            default :
            {
                // Codes other than 124 are not this screen's, so they go to the framework handler.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume ()
    {
        super.onResume();
        DebugLog.logInfo ("SmartChat:AppPermissionsDozeModeRequestScreen", "onResume");
    }
}
