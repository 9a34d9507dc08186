/*
 * Acts as the entry gate for the messaging UI. onCreate checks deactivation, an "EXIT" extra,
 * runtime permissions and the battery whitelist, a pending recovery and the SIM state, then routes
 * to a deactivated, permission, activation, blacklist or token-expired screen, or calls
 * checkEngineState. checkEngineState either opens the conversation list at once when isSerActFlag
 * is false, or starts the engine behind a progress dialog with a 30-second launch timer and
 * registers a StateEventReceiver for NativeService.stateEventAction. handleEngineStart re-checks
 * the SIM and activation, optionally starts NgnRegistrationService, and opens the default-SMS
 * promo or ConversationLists. An sms/smsto ACTION_SENDTO launch also opens a conversation for the
 * number, while onStop and onDestroy release the dialog and receiver.
 */
package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.ixvolia.ello.activation.ui.HandleBlackListActivity;
import com.ixvolia.ello.activation.ui.ServiceActivationStart;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.util.LinkedHashSet;

public class MessagesLauncher extends Activity {
    static String TAG = "SmartChat:MessagesLauncher";
    public static boolean launchEnabled = true;
    /**
     * Public and static, so its value is shared across instances and outlives any one activity.
     * While true, checkEngineState takes the engine-start path; when false it goes straight to the
     * conversation list or promo screen.
     */
    public static boolean isSerActFlag = true;
    /**
     * Set by checkEngineState and by the SIM-not-ready branch of onCreate. handleEngineStart and
     * onStop dismiss it and null it so no dialog stays attached to a finishing activity.
     */
    private Dialog progressDialog;

    /**
     * Static initializer, so Engine.initMediaStack() runs when the class is first loaded, before
     * any instance exists.
     */
    private static final NgnSettings prefs = Engine.initMediaStack().getSettings();
    private BroadcastReceiver engineStateReceiver;

    /**
     * Guards unregisterReceiver in onDestroy, since Android throws IllegalArgumentException for a
     * receiver that was never registered. Only checkEngineState sets it true.
     */
    private boolean receiverRegistered = false;

    /*
     * this check is performed. 1. Check if service activation has been
     * completed 2. check if sim has changed
     */

    final void handleEngineStart(Intent intent) {
        // Works out where to send the user once the engine is running, and finishes on every path.
        // A SIM change or incomplete activation wins over everything else, and a missing SIM leads
        // to no new screen at all.
        com.selnevan.ello.debug.DebugLog.logInfo(TAG, "handleEngineStart");
        // The dialog shown by checkEngineState must go before finish(), or the window would leak.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Holds the isSimNotChanged result as is, so the branch below runs when that call returns
        // false or activation is not complete.
        boolean isSimChange = ServiceActivationUtil
                .isSimNotChanged(SmartChatApplication.getInstance());
        if (!isSimChange
                || !ServiceActivationUtil.isServiceActivationComplete()) {
            com.selnevan.ello.debug.DebugLog
                    .logInfo(
                            TAG,
                            "Action state event Starting service activation, from MessagesLauncher");
            // A blacklisted app is sent to HandleBlackListActivity here too, as the SIM check path does.
            startActivity(new Intent(this, Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.APP_BLACKLISTED,
                    ConfigKeys.DEFAULT_APP_BLACKLISTED) ? HandleBlackListActivity.class : ServiceActivationStart.class)
                    .putExtra("start_dialer", true));
            // The early return keeps the conversation-list launch below from also running after
            // the activation or blacklist screen starts.
            finish();
            return;
        }
        // With no SIM, nothing is launched and the activity just reaches finish() at the end.
        if (!ServiceActivationUtil.isSimAbsent(SmartChatApplication
                .getInstance())) {

            com.selnevan.ello.debug.DebugLog.logInfo(TAG, "starting conversationlists");
            // A pending recovery suppresses both the registration service and every UI launch; the
            // activity still finishes.
            if (!RecoveryOptionUI.isRecoveryPending) {
                // Both calls from checkEngineState pass null, so the service only starts when a
                // caller supplies an intent. setClass retargets that same intent, keeping its
                // action and extras.
                if (intent != null) {
                    intent.setClass(MessagesLauncher.this,
                            NgnRegistrationService.class);
                    com.selnevan.ello.debug.DebugLog.logInfo(TAG,
                            "Enter startRegistrationService");
                    startService(intent);
                }
                // On KitKat or later, when the app is not the default SMS app, the promo screen
                // replaces the conversation list. The DEFAULT_SMS_APP_PROMO setting is written
                // false before it opens.
                if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2()) {
                    Intent i = new Intent(this,
                            DefaultSMSAppPromoScreenActivity.class);
                    Engine.initMediaStack().getSettings().putBooleanWithFlag(
                            ConfigKeys.DEFAULT_SMS_APP_PROMO, false, true);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } else {
                    Intent intent1 = new Intent(MessagesLauncher.this,
                            ConversationLists.class);
                    // The "value" extra is set only on this route; the matching launch in
                    // checkEngineState omits it.
                    intent1.putExtra("value", true);
                    startActivity(intent1);
                }
            } else
                com.selnevan.ello.debug.DebugLog.logInfo(TAG,
                        "Recovery pending do not launch CLV");
        }
        finish();
    }

    static void stopEngineStartTimer() {
        com.selnevan.ello.debug.DebugLog.logInfo(TAG, "Enter stopEngineStartTimer");
        // Passing false and 0 cancels the 30000 ms launch timer armed by checkEngineState. It is
        // static so callers without an instance can stop it.
        IxvoliaTimerHandler.getInstance().manageIPCEngineTimerOnLaunch(false, 0L);
    }

    final void checkEngineState() {
        // Decides whether the engine must be started before handleEngineStart can route the user.
        // It runs from onCreate only when the SIM check returns a value other than -1 or 0.
        com.selnevan.ello.debug.DebugLog.logInfo(TAG, "checkEngineState()");
        // When the flag is false there is no engine start, no SIM or activation re-check and no
        // registration service; only the recovery check applies before the UI launch.
        if (!isSerActFlag) {
            com.selnevan.ello.debug.DebugLog.logInfo(TAG,
                    "MessagesLauncher.isSerActFlag == false");
            if (!RecoveryOptionUI.isRecoveryPending) {
                if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2()) {
                    Intent i = new Intent(this,
                            DefaultSMSAppPromoScreenActivity.class);
                    Engine.initMediaStack().getSettings().putBooleanWithFlag(
                            ConfigKeys.DEFAULT_SMS_APP_PROMO, false, true);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } else {
                    startActivity(new Intent(MessagesLauncher.this,
                            ConversationLists.class));
                }
            } else
                com.selnevan.ello.debug.DebugLog.logInfo(TAG,
                        "Recovery pending after service activation");
            finish();
            return;
        }
        com.selnevan.ello.debug.DebugLog.logInfo(TAG, "MessagesLauncher.isSerActFlag == true");
        // Shows the wait dialog, arms the launch timer, starts the engine, then listens for its
        // state broadcasts.
        if (!Engine.initMediaStack().isStarted()) { // If engine is not in the
            // started state, start it
            com.selnevan.ello.debug.DebugLog.logDebug(TAG,
                    "Engine not started, start the Engine");
            progressDialog = DialogFactory.progressDialog(MessagesLauncher.this,
                    getString(R.string.please_wait));
            com.selnevan.ello.debug.DebugLog.logDebug(TAG, "Show Please Wait Progress Dialog ");
            progressDialog.show();
            // The timer span is in milliseconds: 30000L is 30 seconds.
            IxvoliaTimerHandler.getInstance().manageIPCEngineTimerOnLaunch(true,
                    30000L);
            Engine.initMediaStack().start();
            // The receiver is built with this activity and registered after start().
            // receiverRegistered is set right away so onDestroy always unregisters it.
            engineStateReceiver = new StateEventReceiver(MessagesLauncher.this);
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction(NativeService.stateEventAction);
            MessagesLauncher.this.registerReceiver(engineStateReceiver, intentfilter);
            receiverRegistered = true;
            // If start() finished at once, routing proceeds now. Otherwise the timer is armed
            // again and start() is called a second time, with the dialog left showing and the
            // activity open.
            if(Engine.initMediaStack().isStarted()) {
                handleEngineStart(null);
            } else {
                IxvoliaTimerHandler.getInstance().manageIPCEngineTimerOnLaunch(true,
                        30000L);
                Engine.initMediaStack().start();
            }
        }
             else
            handleEngineStart(null);
    }

    /**
     * Only logs; it does no layout or state work.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        com.selnevan.ello.debug.DebugLog.logInfo(TAG, "onConfigurationChanged()");

    }

    /**
     * Runs the whole launch decision once per creation. finish() does not end this method, so
     * steps after a finish() call still run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.selnevan.ello.debug.DebugLog.logInfo(TAG, "onCreate()");

        // Static flag shared with UiHelper, cleared on every launch of this activity.
        UiHelper.routeFlag = false;
        NgnSettings settings = Engine.initMediaStack().getSettings();
        // Cached in a static so other code sees the same deactivation state; it defaults to false
        // when unset. A deactivated app goes only to DeactivatedActivity.
        RegistrationRulesUtil.appDeactivated = settings
                .getBoolean(ConfigKeys.APP_DEACTIVATED, false);
        if (RegistrationRulesUtil.appDeactivated) {
            com.selnevan.ello.debug.DebugLog.logInfo(
                    TAG,
                    "" +
                    		"" +
                    		"doInBackground , not starting any service as deactivate is set to true due to volte Co-exists. ");
            startActivity(new Intent(MessagesLauncher.this,
                    DeactivatedActivity.class));
            finish();
        } else {
            Intent intentNew = getIntent();
            // Callers can pass EXIT=true to close this launcher at once without any checks.
            if (intentNew.getBooleanExtra("EXIT", false)) {
                com.selnevan.ello.debug.DebugLog.logInfo(TAG,
                        "Exit Message Launcher Activity()");
                finish();
            } else if (AppUtils.targetsMarshmallowOrLater()
                    && (!AppUtils.areAllPermissionsGranted() || (!AppUtils
                            .isAppInBatteryWhitelist()))) {
                com.selnevan.ello.debug.DebugLog
                        .logWarn(TAG,
                                "All permissions are not granted/ App is not in whitelist.");
                com.ixvolia.ello.ui.AppUtils.showPermissionRequestDozeModeScreen(MessagesLauncher.this,
                        "Messages");
                finish();
            } else {
                // While an exit is in progress, the else branch near the end only shows a toast
                // and finishes.
                if (!com.ixvolia.ello.ui.AppUtils.isExitRequested()) {
                    if (RecoveryOptionUI.isRecoveryPending) {
                        // The activity neither finishes nor runs the SIM check here, so no further
                        // routing happens from this call.
                        RecoveryOptionUI.askUser();
                    } else {
                        com.selnevan.ello.debug.DebugLog.logInfo(TAG, "checkStartSimState()");
                        // The result picks one of three routes: -1 goes to the activation or
                        // blacklist screen, 0 to the SIM-not-ready dialog, and any other value to
                        // checkEngineState.
                        int checkValue = AppUtils.performSimCheck(
                                AppUtils.SimCheckType.REGSITRATION_SIM_CHECK,
                                CarrierRules.getInstance().getPlmnList(
                                        MessagesLauncher.this));
                        if (checkValue == -1) {
                            com.selnevan.ello.debug.DebugLog.logInfo(TAG,
                                    "displayActivationScreen()");

                            // A blacklisted app is sent to HandleBlackListActivity instead of
                            // activation, matching the choice made in handleEngineStart.
                            if(Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.APP_BLACKLISTED, ConfigKeys.DEFAULT_APP_BLACKLISTED)) {
                                com.selnevan.ello.debug.DebugLog.logWarn(TAG, "App BlackListed in MessageLauncher");
                                startActivity(new Intent(MessagesLauncher.this,
                                        HandleBlackListActivity.class));
                            }
                            else {
                                startActivity(new Intent(MessagesLauncher.this,
                                        ServiceActivationStart.class));
                            }
                            finish();
                        } else if (checkValue == 0) {

                            com.selnevan.ello.debug.DebugLog.logDebug(TAG, "SimState Not Ready");
                            // The listener receives this activity so its button handling can act
                            // on it; the activity is not finished on this path.
                            SimNotReadyDialogListener ok = new SimNotReadyDialogListener(
                                    MessagesLauncher.this);
                            // Assigning progressDialog here lets onStop dismiss it later. The
                            // alert is shown only when this dialog reports that it is not showing.
                            progressDialog = DialogFactory.progressDialog(MessagesLauncher.this,
                                    getString(R.string.please_wait));
                            if (!progressDialog.isShowing()) {
                                final AlertDialog dialog = (AlertDialog) DialogFactory
                                        .dialogWithIconAndButton(MessagesLauncher.this, ok);
                                com.selnevan.ello.debug.DebugLog.logDebug(TAG,
                                        "Show Please Wait Progress Dialog ");
                                dialog.show();
                            }
                        } else {
                            com.selnevan.ello.debug.DebugLog
                                    .logDebug(TAG,
                                            "SimState  Ready..Only do checkEngineState");
                            checkEngineState();
                        }

                        // Runs after every SIM-check outcome, including ones that already called
                        // finish(). An expired token replaces the SENDTO handling with the
                        // re-activation screen.
                        if (!settings.getBoolean(ConfigKeys.TOKEN_EXPIRED, false)) {
                            // StrictMode exists from API 9, hence the check. permitAll lifts the
                            // thread policy so the contact and thread lookups below can run on the
                            // main thread without StrictMode penalties.
                            if (Build.VERSION.SDK_INT > 9) {
                                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                                        .permitAll().build();
                                StrictMode.setThreadPolicy(policy);
                            }

                            // While this activity is in front, the hardware volume keys adjust the
                            // voice-call stream.
                            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

                            com.selnevan.ello.debug.DebugLog.logInfo(TAG, "intent : " + intentNew
                                    + " action : " + intentNew.getAction());

                            // The action match ignores case; any other action skips the
                            // conversation lookup entirely.
                            if (intentNew != null
                                    && intentNew.getAction() != null
                                    && intentNew
                                            .getAction()
                                            .equalsIgnoreCase(
                                                    android.content.Intent.ACTION_SENDTO)) {
                                // Only the sms and smsto schemes are handled; any other scheme
                                // does nothing here.
                                String scheme = intentNew.getData().getScheme();
                                com.selnevan.ello.debug.DebugLog.logInfo(TAG, "scheme : "
                                        + scheme);
                                if (scheme.equalsIgnoreCase("sms")
                                        || scheme.equalsIgnoreCase("smsto")) {
                                    // stripSeparators drops formatting characters. For example,
                                    // "smsto:555-0100" gives a scheme-specific part of "555-0100",
                                    // which becomes "5550100".
                                    String strDest = PhoneNumberUtils
                                            .stripSeparators(intentNew.getData()
                                                    .getSchemeSpecificPart());
                                    com.selnevan.ello.debug.DebugLog.logInfo(TAG,
                                            "phoneNumber : " + strDest);

                                    // findContact may return null; contactId then stays -1 and
                                    // only the number identifies the recipient.
                                    NgnContact contact = Engine
                                            .initMediaStack()
                                            .getContactService()
                                            .findContact(strDest);
                                    // A single-recipient ordered set is the form resolveThreadId
                                    // takes. The same set supplies the recipient for the
                                    // conversation look-up below.
                                    LinkedHashSet<NgnPhoneNumber> recipients = new LinkedHashSet<NgnPhoneNumber>();
                                    recipients.add(new NgnPhoneNumber(strDest));

                                    int thread_id = ThreadResolver
                                            .resolveThreadId(
                                                    NgnAppInfo.getContext(),
                                                    recipients);
                                    int contactId = -1;
                                    if(contact != null) {
                                        contactId = contact.getContactId();
                                    }
                                    com.selnevan.ello.debug.DebugLog.logDebug(TAG, "contactId : "
                                            + contactId);
                                    com.selnevan.ello.debug.DebugLog.logDebug(TAG, "threadId : "
                                            + thread_id);
                                    Intent msgIntent;
                                    // An existing active thread (the look-up above creates an
                                    // empty one) opens the conversation detail screen with its
                                    // thread id. Otherwise an ad-hoc message screen opens with
                                    // just the number.
                                    if (!Engine.initMediaStack()
                                            .getMessagingService()
                                            .getConversationDetail(contactId, recipients.iterator().next(), thread_id).isEmpty())
                                    {
                                        msgIntent = new Intent(
                                                MessagesLauncher.this,
                                                ConversationDetailFragment.class);
                                        // contact_id is added only for a positive id;
                                        // contact_number is always present.
                                        if (contactId > 0) {
                                            msgIntent.putExtra("contact_id",
                                                    contactId);
                                            msgIntent.putExtra(
                                                    "contact_number", strDest);
                                        } else {
                                            msgIntent.putExtra(
                                                    "contact_number", strDest);
                                        }
                                        msgIntent.putExtra("thread_id",
                                                thread_id);
                                        // Both the detail and the ad-hoc route send the same
                                        // "smscallintent" type extra.
                                        msgIntent.putExtra("type",
                                                "smscallintent");
                                    } else {
                                        msgIntent = new Intent(
                                                MessagesLauncher.this,
                                                AdHocMessageFragment.class);
                                        msgIntent.putExtra("number", strDest);
                                        msgIntent.putExtra("type",
                                                "smscallintent");
                                    }
                                    // A missing target activity is only logged, and the launcher
                                    // carries on.
                                    try {
                                        startActivity(msgIntent);
                                    } catch (ActivityNotFoundException e) {
                                        com.selnevan.ello.debug.DebugLog
                                                .logError(
                                                        TAG,
                                                        "showConversationDetailScreen : ActivityNotFoundException : "
                                                                + e.toString());
                                    }
                                }
                            }
                        }
                        else {
                            com.selnevan.ello.debug.DebugLog.logInfo(TAG, "Your token value expired. Now, instead of going to CLV/ServiceActivationStart screen, you will need to re-activate again");
                            // Token expiry routes to HandleNotificationClick, in place of the
                            // conversation list or activation screen.
                            startActivity(new Intent(MessagesLauncher.this,
                                    HandleNotificationClick.class));
                            finish();
                        }
                        // Runs on every non-recovery, non-exit path, including those that already
                        // called finish().
                        com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(MessagesLauncher.this,
                                getResources().getColor(2131296507));

                    }
                } else {
                    // Reached when an exit is already in progress: a short toast, then finish.
                    com.selnevan.ello.debug.DebugLog.logInfo(TAG,
                            "App is restarting,Please wait");
                    Toast.makeText(MessagesLauncher.this, R.string.please_wait,
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

    /**
     * Returns a new wait dialog whatever id is asked for.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return DialogFactory.progressDialog(MessagesLauncher.this,
                getString(R.string.please_wait));
    }

    /**
     * Returning false means no options menu is shown for this activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onDestroy() {
        com.selnevan.ello.debug.DebugLog.logInfo(TAG, "onDestroy()");
        // Unregisters only what checkEngineState registered; the flag is reset so the call cannot
        // repeat.
        if (receiverRegistered == true) {
            this.unregisterReceiver(engineStateReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();

    }

    /**
     * Only logs. setIntent is not called, so getIntent() still returns the intent that created the
     * activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        com.selnevan.ello.debug.DebugLog.logInfo(TAG, "Enter onNewIntent");
    }

    /**
     * Consumes every menu item without acting, although no menu is shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    protected void onPause() {
        com.selnevan.ello.debug.DebugLog.logInfo(TAG, "onPause()");
        super.onPause();
    }

    /**
     * Returning false keeps the menu hidden even if something tries to open it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return false;
    }

    /**
     * A back press from the recovery UI sets a static flag. This consumes it once and closes the
     * launcher; super.onResume still runs, as the framework requires.
     */
    @Override
    protected void onResume() {
        com.selnevan.ello.debug.DebugLog.logInfo(TAG, "onResume()");

        if (RecoveryOptionUI.isRecoveryUIBackPress) {
            RecoveryOptionUI.isRecoveryUIBackPress = false;
            finish();
        }

        super.onResume();
    }

    /**
     * Dismissing here keeps a dialog from outliving the visible activity; nulling it stops a later
     * dismiss on a stale instance.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
