/*
 * Runs a phone-number verification screen. The user picks a country and types a number, and a
 * background request task then checks airplane mode, phone type and connectivity before sending an
 * OTP request. The task turns the HTTP status, or the exception left in HttpUtil.lastException,
 * into an integer result code and posts it to resultHandler. handleActivation acts only while
 * httpState is INITIALIZED. It then looks at cellularState, which onServiceAvailabilityChanged
 * keeps up to date: it either shows the service-unavailable dialog or starts the activation
 * screen, and afterwards it resets httpState. The static helpers take the activity instance and
 * work on its fields directly. Receivers are registered in onCreate and onStart and removed in
 * onDestroy, while dialogs are dismissed in onStop and onSaveInstanceState.
 */
package com.ixvolia.ello.activation.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.ConversationUiProvider;
import com.ixvolia.ello.ui.EditTextBackEvent;
import com.ixvolia.ello.ui.PhoneNumberFormattingWatcher;
import com.ixvolia.ello.ui.UiHelper;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.ixvolia.ello.carrier.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.activation.CountryCodeUtils;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.NgnWorkerService;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

@SuppressLint("ValidFragment")
public class ServiceActivationNumberVerification extends Activity
        implements CellularStateMonitor.CellularStateListener {
    /**
     * Settings store fetched once when the activity is constructed. requestActivation reads the
     * provisioning mode from it, while other methods call Engine.initMediaStack().getSettings()
     * again each time.
     */
    NgnSettings persistenceStore = Engine.initMediaStack().getSettings();
    private PhoneNumberVerificationDialog phoneVerificationDialog;
    private String placeholderCode = "1234";
    public Handler messageHandler = new VerificationMessageHandler(this);

    /**
     * Context used by the request task for its device and network checks and by
     * showProgressDialog. onCreate sets it to this activity, and every
     * ServiceActivationRequestTask constructor overwrites it with the context it is given.
     */
    Context activationContext;
    /**
     * Static, so it outlives any one activity instance. It is set only by newRequestTask, and
     * startActivation prefers it over this activity when provisioning mode is pre-provisioning and
     * the field is not null.
     */
    static Context appContext;
    EditTextBackEvent msisdnInput;

    Spinner countrySpinner;

    /**
     * Formatting watcher built in onCreate, using the default country's upper-cased code when one
     * exists and no region otherwise. It is attached to the number field for the whole life of the
     * activity.
     */
    PhoneNumberFormattingWatcher msisdnWatcher = null;
    /**
     * True from onSaveInstanceState until the next onStart, onRestart or onResume clears it.
     */
    boolean savingState = false;
    /**
     * Gate for dismissing phoneVerificationDialog and unavailableDialog. onStop and
     * onSaveInstanceState only dismiss those two dialogs when this flag is true.
     */
    boolean dialogsShowing = false;
    AlertDialog unavailableDialog;
    AlertDialog progressDialog;
    AlertDialog confirmDialog;
    Dialog dialog = null;
    /**
     * Holds at most one live request. startPhase2Engine and newRequestTask both cancel the
     * previous task before they replace this reference.
     */
    ServiceActivationRequestTask serviceActivationTask;
    int retryCount;
    /**
     * Set only through enableRetry.
     */
    boolean retryEnabled = false;
    /**
     * Set true in the task's onPreExecute and false again by stopRunningTask.
     */
    boolean taskRunning = false;
    /**
     * Becomes true only when onCreate gets past its permission checks and registers finishReceiver
     * and the cellular listener. onDestroy reads it to decide whether to undo those registrations.
     */
    private boolean receiversRegistered = false;
    /**
     * Pairs the screen-off registration in onStart with its removal in onDestroy, which checks
     * this flag on its own, apart from receiversRegistered.
     */
    private boolean screenOffRegistered = false;

    /**
     * Value of the last Set-Cookie header seen in a 200 OTP response. startActivation forwards it
     * as the "cookie" extra, so the extra is null when no successful response has been received.
     */
    private String sessionCookie = null;

    /* state for tracking cellular service state */
    private enum CellularServiceState {

        /*
         * value enumeration to check in case the application state is not yet initialized
         */
        NOT_INITIALIZED,

        /*
         * value to indicate state where cellular service is available
         */
        AVAILABLE,

        /*
         * value to indicate the state where cellular service is not available.
         */
        UNAVAILABLE,
    }

    /**
     * Two-state flag that decides whether handleActivation does any work.
     */
    enum HttpState {
        NOT_INITIALIZED,
        INITIALIZED
    }

    /**
     * Starts as NOT_INITIALIZED. handleActivation only branches on UNAVAILABLE, so this initial
     * value takes the same path as AVAILABLE.
     */
    private CellularServiceState cellularState = CellularServiceState.NOT_INITIALIZED;
    HttpState httpState = HttpState.NOT_INITIALIZED;
    /**
     * Last state seen by onServiceAvailabilityChanged. It starts at NOT_INITIALIZED, and the
     * callback only ever stores AVAILABLE or UNAVAILABLE, so the first callback always counts as a
     * change and calls handleActivation.
     */
    private CellularServiceState previousCellularState = CellularServiceState.NOT_INITIALIZED;

    /**
     * Attached in onStart only when CarrierRules.getCounter() is non-zero. It is removed before
     * being added, so repeated onStart calls never stack copies of it.
     */
    TextWatcher textWatcher = new PhoneNumberTextWatcher(this);

    /**
     * Receives message 1 from the task's onPreExecute, and message 2 from handleActivation and
     * stopRunningTask just before each of them leaves the waiting state.
     */
    final Handler stateHandler = new NumberVerificationHandler(this);

    /**
     * Registered in onCreate for the same action string that broadcastFinish sends, so a
     * broadcastFinish call from any component reaches this activity too.
     */
    private final BroadcastReceiver finishReceiver = new FinishActivityReceiver(this);

    private final BroadcastReceiver screenOffReceiver = new VerificationScreenOffReceiver(this);

    /**
     * Receives the task's integer result code as the message's what value.
     */
    private final Handler resultHandler = new VerificationHandler(this);

    /**
     * Sends the finish action through the given context and always returns true. onBackPressed
     * calls it for this activity, so the activity's own finishReceiver also receives it.
     */
    public static boolean broadcastFinish(Context context) {

        DebugLog.logDebug(
                "SmartChat:ServiceActivationNumberVerification",
                "Enter done");

        Intent intent;
        boolean flag;
        intent = new Intent(
                "com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_NUM_VER");
        context.sendBroadcast(intent);
        flag = true;
        return flag;
    }

    /**
     * Only logs and then hands the given context to ServiceActivationStart.initServices.
     */
    static void clearTask(Context context) {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "Enter clearTask");
        ServiceActivationStart.initServices(context);
    }

    /**
     * ActivityNotFoundException is caught and logged so the caller carries on if the welcome
     * screen can't be launched.
     */
    static void startWelcomeScreen(Context context) {
        try {
            context.startActivity(new Intent(context, ServiceActivationWelcomeScreen.class));
        } catch (ActivityNotFoundException e) {
            DebugLog.logError("SmartChat:ServiceActivationNumberVerification", "startDialerActivity: " + e);
        }
    }

    /**
     * Builds and shows an alert with the typed number formatted for the selected country. The
     * dialog is kept in confirmDialog; its positive and negative buttons are wired to
     * AlternateNumberApproveListener and DismissDialogClickListener.
     */
    static void showNumberConfirmDialog(ServiceActivationNumberVerification verification) {
        AlertDialog.Builder builder = new AlertDialog.Builder(verification);
        builder.setTitle(verification.getString(2131558842));
        builder.setMessage(verification.getString(R.string.phone_number_verification_message,
                ServiceActivationUtil.formatMsisdnForAlert(verification.msisdnInput.getText().toString(),
                        verification.getSelectedCountryIndex()),
                NgnAppInfo.getContext().getResources().getString(R.string.ellodefString)));
        builder.setPositiveButton(R.string.ellodefString, new AlternateNumberApproveListener(verification));
        builder.setNegativeButton(2131558980, new DismissDialogClickListener(verification));
        verification.confirmDialog = builder.create();
        verification.confirmDialog.show();
    }

    /**
     * Marks activation as persisted by writing true under ACTIVATION_PERSISTED.
     */
    static void updatePersistence() {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "updatePersistence");
        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.ACTIVATION_PERSISTED, true);
    }

    /**
     * Stores the stripped number and resets the progress bar. It then replaces and starts the
     * request task, records the number as the device's own and starts the phase-2 engine service.
     * The task runs asynchronously, so the service start does not wait for the OTP result.
     */
    static void startPhase2Engine(ServiceActivationNumberVerification verification) {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "Enter startPhase2Engine");
        verification.storeFormattedMsisdn();
        ProgressBar progressBar = (ProgressBar) verification.findViewById(2131493605);
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        // Cancels any earlier task first so that two OTP requests never post results to
        // resultHandler at once.
        if (verification.serviceActivationTask != null) {
            DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification",
                    "mServiceActivationTask != null");
            verification.serviceActivationTask.cancel(true);
        }
        // Inner-class creation bound to this activity. Passing the activity as the context makes
        // the constructor set activationContext back to the activity itself.
        verification.serviceActivationTask = verification.new ServiceActivationRequestTask(verification);
        if (verification.serviceActivationTask != null) {
            verification.serviceActivationTask.execute(new Void[0]);
        }
        // Records the formatted number, not the stripped one, as the device's own number.
        NgnPhoneNumber.setOwnNumber(ServiceActivationUtil.formatMsisdnForAlert(
                verification.msisdnInput.getText().toString(), verification.getSelectedCountryIndex()));
        // The explicit class makes the worker service receive the phase-2 action directly instead
        // of it being resolved as a broadcast.
        Intent intent = new Intent("com.selnevan.ello.ACTION_START_ENGINE_PHASE2_INTENT");
        intent.setClass(verification, NgnWorkerService.class);
        GlobalBroadcastReceiver.startWorkerService(verification, intent);
    }

    /**
     * Drops the reference without dismissing the dialog and always returns null, so the caller
     * must have dismissed the dialog already if it is still showing.
     */
    static AlertDialog clearProgressDialog(ServiceActivationNumberVerification verification) {
        verification.progressDialog = null;
        return null;
    }

    /**
     * Changes the retry button and the instruction text in place; nothing is re-inflated.
     */
    static void displayRetry(ServiceActivationNumberVerification verification) {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "Enter displayRetry");
        ((Button) verification.findViewById(2131493606)).setVisibility(0);
        TextView instructions = (TextView) verification.findViewById(R.id.verify_number_instructions);
        instructions.setGravity(17);
        instructions.setText(2131558869);
    }

    /**
     * Cancels the running request when the screen turns off, and takes down its progress dialog.
     */
    static void stopRunningTask(ServiceActivationNumberVerification verification) {
        if (verification.serviceActivationTask != null) {
            verification.serviceActivationTask.cancel(true);
        }
        verification.taskRunning = false;
        // Posts the same message 2 that handleActivation sends before it leaves the waiting state.
        verification.stateHandler.sendMessage(verification.stateHandler.obtainMessage(2));
    }

    /**
     * Always returns true so it can be used directly as a boolean result.
     */
    static boolean enableRetry(ServiceActivationNumberVerification verification) {
        verification.retryEnabled = true;
        return true;
    }

    /**
     * Starts the activation screen. In pre-provisioning mode it uses appContext if one is set and
     * leaves the number null. In every other mode it saves the stripped number under STORED_NUMBER
     * and uses this activity.
     */
    final void startActivation() {
        String msisdn = null;
        Intent intent = null;
        Context localContext = null;
        String mode = Engine.initMediaStack().getSettings().getString(ConfigKeys.PROVISIONING_MODE,
                CarrierRules.provisioningMode);
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification",
            "startActivationActivate : prov mode = " + mode);
        // Compared case-insensitively. A null mode, which only happens if the carrier default is
        // null, takes the user-entered branch.
        if (mode != null && mode.equalsIgnoreCase("PRE-PROVISIONING")) {
            if (appContext != null) {
                localContext = appContext;
            } else {
                localContext = this;
            }
        } else {
            msisdn = ServiceActivationUtil.formatMsisdnForAlert(msisdnInput.getText().toString(),
                    getSelectedCountryIndex());
            msisdn = ServiceActivationUtil.stripPhoneFormatting(msisdn);
            Engine.initMediaStack().getSettings().setString(ConfigKeys.STORED_NUMBER, msisdn);
            localContext = this;
        }
        intent = new Intent(localContext, ServiceActivationActivate.class);
        // Passes the start_dialer flag through, so a flow started for the dialer keeps it on the
        // next screen.
        if (getIntent() != null && getIntent().getBooleanExtra("start_dialer", false)) {
            intent.putExtra("start_dialer", true);
        }
        // Two different number extras are sent: "msisdn" carries the raw text exactly as typed and
        // only when it is non-empty, while "number" carries the stripped value, which is null in
        // pre-provisioning mode.
        if (msisdnInput != null && msisdnInput.getText() != null
                && !msisdnInput.getText().toString().equals("")) {
            intent.putExtra("msisdn",msisdnInput.getText().toString());
        }
        intent.putExtra("number", msisdn);
        intent.putExtra("cookie",sessionCookie);
        localContext.startActivity(intent);
    }

    /**
     * Puts the formatted-then-stripped number into the shared static ServiceActivationUtil.text.
     * startAltNumberActivity reads that field right after calling this method.
     */
    final void storeFormattedMsisdn() {
        if (msisdnInput != null && msisdnInput.getText() != null
                && !msisdnInput.getText().equals("")) {
            ServiceActivationUtil.text = ServiceActivationUtil.formatMsisdnForAlert(
                    msisdnInput.getText().toString(), getSelectedCountryIndex());
            ServiceActivationUtil.text = ServiceActivationUtil
                    .stripPhoneFormatting(ServiceActivationUtil.text);
        }
    }

    /**
     * Acts only once httpState is INITIALIZED. Whichever branch runs, it posts message 2 and then
     * resets httpState, so a later cellular change does nothing until the state is set again.
     */
    final void handleActivation() {

        DebugLog.logDebug(
                "SmartChat:ServiceActivationNumberVerification",
                (new StringBuilder()).append(
                        "Enter handleActivation(). http state : ")
                        .append(httpState).append(
                                " Enter handleActivation(). cellular state : ")
                        .append(cellularState).toString());

        if (httpState == HttpState.NOT_INITIALIZED) {
            DebugLog.logDebug(
                    "SmartChat:ServiceActivationNumberVerification",
                    (new StringBuilder()).append(
                            "http ok response has not been received!!  http response: ")
                            .append(httpState).append(
                                    ".  cellular serv: ").append(
                            cellularState).toString());
            return;
        }

        // Only an explicit UNAVAILABLE shows the error dialog. AVAILABLE and NOT_INITIALIZED both
        // go straight on to startActivation.
        if (cellularState == CellularServiceState.UNAVAILABLE) {

            DebugLog.logDebug(
                    "SmartChat:ServiceActivationNumberVerification",
                    "Enter cellular service not available condition ");
            // The listener is handed to the dialog's positive button.
            final DismissAndReloadListener listener = new DismissAndReloadListener(this);
            stateHandler.sendMessage(stateHandler.obtainMessage(2));
            // The result is cast to AlertDialog and kept in unavailableDialog, so onStop and
            // onSaveInstanceState can dismiss it when dialogsShowing is true.
            unavailableDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(this,
                    R.string.alert_dialog_msisdn_service_unavailable, listener,
                    R.string.device_unavailable_dialog_status,
                    -1, 2131558826);
            unavailableDialog.show();

        } else {
            DebugLog.logDebug(
                    "SmartChat:ServiceActivationNumberVerification",
                    (new StringBuilder()).append(
                            "start startActivationActivate").toString());
            stateHandler.sendMessage(stateHandler.obtainMessage(2));
            startActivation();
        }
        // Runs on both branches, so each arming of httpState leads to at most one activation
        // attempt or error dialog.
        httpState = HttpState.NOT_INITIALIZED;
    }

    /**
     * Dialog fragment with a custom layout. It shows the typed number formatted for the chosen
     * country and wires its cancel and confirm buttons to listeners that are given this fragment.
     */
    public final class PhoneNumberVerificationDialog extends DialogFragment {

        ServiceActivationNumberVerification verification;

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {

            // The light Holo theme is fixed here, whatever theme the host activity uses.
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity(), AlertDialog.THEME_HOLO_LIGHT);

            LayoutInflater inflater = LayoutInflater.from(builder.getContext());
            View root = inflater.inflate(R.layout.phone_number_verification_fragment,
                    null, false);

            // Formatted the same way as in showNumberConfirmDialog, so both confirmation views
            // show the number identically.
            String number = ServiceActivationUtil.formatMsisdnForAlert(
                    verification.msisdnInput.getText().toString(),
                    verification.getSelectedCountryIndex());

            DebugLog.logDebug(
                    "SmartChat:PhoneNumberVerificationDialogFragment",
                    "showPhoneNumberVerificationDialog number : " + number);

            TextView body = (TextView) root.findViewById(R.id.phone_verification_alert_message);
            body.setText(getString(R.string.phone_number_verification_message, number,
                    NgnAppInfo.getContext().getResources().getString(R.string.ellodefString)));

            Button cancelButton = (Button) root
                    .findViewById(R.id.phone_verification_alert_cancel);

            // A transparent root background lets the layout's own drawables show through instead
            // of the theme's dialog background.
            root.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            cancelButton.setOnClickListener(new CancelClickListener(this));

            Button confirmButton = (Button) root
                    .findViewById(R.id.phone_verification_alert_ok);

            confirmButton.setOnClickListener(new ApproveClickListener(this));

            builder.setView(root);

            // The dialog is kept in unavailableDialog so onStop and onSaveInstanceState dismiss
            // it. verification must be set before the fragment builds its dialog.
            verification.unavailableDialog = builder.create();

            return verification.unavailableDialog;
        }
    }

    /**
     * Raw AsyncTask. doInBackground returns the Integer from requestActivation, and onPostExecute
     * posts it to resultHandler on the UI thread. resultCode is assigned on only some of the
     * return paths, so the posted message is the one complete source of the outcome.
     */
    public final class ServiceActivationRequestTask extends AsyncTask {
        Integer resultCode;
        /**
         * Number sent in the OTP request: the stripped user entry in auto mode, and an empty
         * string in pre-provisioning mode.
         */
        String msisdn;

        @Override
        protected final Object doInBackground(Object[] params) {
            return requestActivation();
        }

        /**
         * Creating a task has a side effect: the outer activity's activationContext is replaced by
         * the given context before the task runs.
         */
        public ServiceActivationRequestTask(Context context) {
            DebugLog.logDebug(
                    "SmartChat:ServiceActivationNumberVerification",
                    (new StringBuilder()).append(" servActnReqtask context : ")
                            .append(context).toString());
            ServiceActivationNumberVerification.this.activationContext = context;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // requestActivation returns a non-null Integer on every path it returns from, so this
            // unboxing only sees real codes.
            Integer result = (Integer) obj;
            DebugLog.logDebug(
                    "SmartChat:ServiceActivationNumberVerification",
                    "Enter onPostExecute");
            resultHandler.sendMessage(resultHandler
                    .obtainMessage(result.intValue()));
            super.onPostExecute(result);
        }

        @Override
        protected final void onPreExecute() {
            DebugLog.logDebug(
                    "SmartChat:ServiceActivationNumberVerification",
                    "Enter ServiceActivationRequestTask onPreExecute");
            // Message 1 is posted and taskRunning is set before any background work begins, all on
            // the UI thread.
            stateHandler.sendMessage(stateHandler
                    .obtainMessage(1));
            taskRunning = true;
            super.onPreExecute();
        }

        /**
         * Checks run in order: airplane mode (1013), phone type (1014), no connectivity (1002) and
         * captive portal (1003). Only then is the OTP request sent and its status mapped to a
         * code. A null response has its status derived from HttpUtil.lastException, and a null
         * response with no stored exception leaves status 0, which the default branch turns into
         * 1103.
         */
        private Integer requestActivation() {

            DebugLog.logDebug(
                    "SmartChat:ServiceActivationNumberVerification",
                    "Enter ServiceActivationRequestTask doInBackground");

            try {

                // isAirplaneModeOn can throw SettingNotFoundException. The catch at the end also
                // maps that to 1013, so both cases give the caller the same code.
                if (ServiceActivationUtil
                        .isAirplaneModeOn(activationContext)) {
                    return Integer.valueOf(1013);
                }

                TelephonyInfo deviceInfo = TelephonyInfo
                        .getInstance(activationContext);
                boolean isPhoneOn = true;
                // A phone type of 0 or 3 counts as no usable phone and ends the task with 1014
                // before any network access.
                isPhoneOn = (deviceInfo.getPhoneType() != 0 && (deviceInfo
                        .getPhoneType() != 3));
                if (!isPhoneOn) {
                    return Integer.valueOf(1014);
                }

                ServiceActivationUtil.InternetConnectivity internetConnectivity = ServiceActivationUtil
                        .checkInternetConnectivity(activationContext);

                if (internetConnectivity == ServiceActivationUtil.InternetConnectivity.ICT_FAILED) {
                    return 1002;
                }

                else if (internetConnectivity == ServiceActivationUtil.InternetConnectivity.ICT_CAPTIVE_PORTAL) {
                    return 1003;
                }

                // The URLs, operator mode and code, activation option and provisioning mode are
                // read up front. They are only used when a 200 response passes them to
                // CarrierRules.
                HttpResponse httpResponse = null;
                String urlStage1 = com.ixvolia.ello.ui.AppUtils.buildPhase1Url();
                String urlStage2 = com.ixvolia.ello.ui.AppUtils.buildPhase2Url();
                String oprMODE = com.ixvolia.ello.ui.AppUtils.getServiceActivationOprMode();
                String oprID = com.ixvolia.ello.ui.AppUtils.getServiceActivationOprCode();
                boolean activationOption = Engine.initMediaStack().getSettings().getBoolean(
                        ConfigKeys.ACTIVATION_OPTION, ConfigKeys.DEFAULT_ACTIVATION_OPTION);
                String ProvMode = persistenceStore.getString(ConfigKeys.PROVISIONING_MODE,
                        "AUTO-PROVISIONING");

                DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification",
                    "urlStage1 : " + urlStage1 + " urlStage2 : " + urlStage2 + " oprMODE : "
                            + oprMODE + " oprID : " + oprID + " ProvMode : " + ProvMode);

                // Compared case-sensitively against the "AUTO-PROVISIONING" default, so any value
                // other than exactly "PRE-PROVISIONING" sends the user-entered number.
                if (persistenceStore.getString(ConfigKeys.PROVISIONING_MODE, "AUTO-PROVISIONING").
                        equals("PRE-PROVISIONING")) {
                    DebugLog.logDebug(
                            "SmartChat:ServiceActivationNumberVerification",
                            " Provisioning mode is pre prov. MSISD will be taken from device");
                    // In pre-provisioning mode an empty number is sent.
                    msisdn = "";
                    DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", " verify number from device : " + msisdn);
                } else {
                    DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification",
                        " Provisioning mode is auto. MSISD will be what user entered");
                    msisdn = ServiceActivationUtil.formatMsisdnForAlert(msisdnInput.getText()
                        .toString(), getSelectedCountryIndex());
                    msisdn = ServiceActivationUtil.stripPhoneFormatting(msisdn);
                }
                DebugLog.logDebug(
                            "SmartChat:ServiceActivationNumberVerification",
                            "msisdn used in OTP Request is : " + msisdn);

                // SDK version is sent as a decimal string together with the device model.
                String terminal_sw_version = String.valueOf(NgnAppInfo.getInstance().getSdkVersion());
                String terminal_model = NgnAppInfo.getInstance().getDeviceModel();

                DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "terminal_sw_version : " + terminal_sw_version +
                        "terminal_model : " + terminal_model);

                // A null return signals failure; the cause, if any, is left in the static
                // HttpUtil.lastException for the mapping below.
                httpResponse = HttpUtil.sendOtpRequest(activationContext,
                        urlStage1,
                        msisdn,
                        terminal_model,
                        terminal_sw_version, "");

                // Stays 0 when there is no response and no stored exception. Status 0 matches no
                // case, so the default branch returns 1103.
                int statusCode = 0;
                if (httpResponse != null) {
                    DebugLog.logDebug(
                            "SmartChat:ServiceActivationNumberVerification",
                            (new StringBuilder())
                                    .append("statusCode from network is ")
                                    .append(
                                            httpResponse.getStatusLine()
                                                    .getStatusCode()).toString());
                    statusCode = httpResponse.getStatusLine().getStatusCode();
                } else {
                    DebugLog.logDebug(
                            "SmartChat:ServiceActivationNumberVerification",
                            "statusCode 1");

                    if (HttpUtil.lastException != null) {
                        DebugLog
                                .logDebug(
                                        "SmartChat:ServiceActivationNumberVerification",
                                        (new StringBuilder())
                                                .append(
                                                        "HttpUtil.exceptionType ")
                                                .append(
                                                        HttpUtil.lastException)
                                                .toString());

                        // Key and certificate failures become 403. With no response, case 403
                        // breaks out of the switch and the method returns 404. Example: a
                        // CertificateException gives status 403, then the break, then 404 is
                        // returned.
                        if (HttpUtil.lastException instanceof KeyManagementException
                                || HttpUtil.lastException instanceof UnrecoverableKeyException
                                || HttpUtil.lastException instanceof KeyStoreException
                                || HttpUtil.lastException instanceof NoSuchAlgorithmException
                                || HttpUtil.lastException instanceof CertificateException) {

                            DebugLog
                                    .logError(
                                            "SmartChat:ServiceActivationNumberVerification",
                                            (new StringBuilder())
                                                    .append(
                                                            "HttpUtil.exceptionType ")
                                                    .append(
                                                            HttpUtil.lastException)
                                                    .toString());

                            statusCode = 403;
                        } else if(HttpUtil.lastException instanceof ConnectTimeoutException
                                || HttpUtil.lastException instanceof
                                        SocketTimeoutException) {
                            /* handle connection timeout errors */
                            statusCode = 408;
                            DebugLog.logDebug(
                                "SmartChat:ServiceActivationNumberVerification",
                                "HttpUtil.exceptionType : ConnectTimeoutException");
                        } else if (HttpUtil.lastException instanceof IOException ) {
                            // Other IOExceptions are sorted by message text: a KeyStore integrity
                            // message gives 403 and in the end 404, an unresolved host gives 404,
                            // and anything else gives 408 and in the end 1000.
                            if(HttpUtil.lastException.getMessage() != null
                                    && HttpUtil.lastException.getMessage().contains(
                                    "KeyStore integrity check failed")) {
                                DebugLog
                                    .logError(
                                        "SmartChat:ServiceActivationNumberVerification",
                                        "KeyStore integrity check failed ");
                                statusCode = 403;
                            } else if(HttpUtil.lastException.getMessage() != null
                                    && HttpUtil.lastException.getMessage().contains(
                                    "Unable to resolve host")) {
                                DebugLog
                                    .logError(
                                        "SmartChat:ServiceActivationNumberVerification",
                                        "Unable to resolve host ");
                                statusCode = 404;
                            } else {
                                statusCode = 408;
                            }
                        } else {
                            statusCode = 404;
                        }
                        // Cleared so that a later request with a null response does not pick up
                        // this stale exception.
                        HttpUtil.lastException = null;
                    }
                }

                DebugLog
                        .logDebug(
                                "SmartChat:ServiceActivationNumberVerification",
                                (new StringBuilder()).append("statusCode is : ")
                                        .append(statusCode).toString());

                switch (statusCode) {

                    case HttpStatus.SC_OK:

                        {

                            DebugLog.logDebug(
                                    "SmartChat:ServiceActivationNumberVerification",
                                    "SC_OK called");

                            // A 200 status is only ever set from a real response, so httpResponse
                            // is non-null in this case. When several headers contain Set-Cookie in
                            // their name, the last one wins.
                            for (Header header : httpResponse
                                    .getAllHeaders()) {

                                DebugLog
                                        .logDebug(
                                                "SmartChat:ServiceActivationNumberVerification",
                                                (new StringBuilder())
                                                        .append(
                                                                header
                                                                        .getName())
                                                        .append("\r\n")
                                                        .toString());

                                if (header.getName().contains("Set-Cookie")) {

                                    DebugLog
                                            .logDebug(
                                                    "SmartChat:ServiceActivationNumberVerification",
                                                    "cookie received\r\n");

                                    sessionCookie = header.getValue();
                                }
                            }

                            // Before success is returned, the preference files are deleted and
                            // CarrierRules is initialised with the values read above.
                            resultCode = 1105;

                            String configCountryCode = com.ixvolia.ello.ui.AppUtils.getConfigurationCountryCode();
                            DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification",
                                    "configCountryCode : " + configCountryCode);
                            AppUtils.deletePreferencesFiles();
                            CarrierRules.getInstance().initializeActivationInfo(urlStage1, urlStage2, oprMODE,
                                    oprID, configCountryCode, ProvMode, activationOption);
                            return 1105;

                        }

                    case HttpStatus.SC_BAD_REQUEST:

                        {
                            return 400;
                        }

                    // Status 401 only comes from a real response. Its body is consumed so the
                    // connection is released before returning 401.
                    case HttpStatus.SC_UNAUTHORIZED:

                        {
                            if (httpResponse != null
                                    && httpResponse.getStatusLine()
                                            .getStatusCode() == 401) {
                                HttpEntity httpEntity = httpResponse
                                        .getEntity();
                                if (httpEntity != null) {
                                    try {
                                        httpEntity.consumeContent();
                                    } catch (IOException e) {
                                        DebugLog
                                                .logErrorWithException(
                                                        "SmartChat:ServiceActivationNumberVerification",
                                                        "IOException ", e);
                                    }
                                }
                            }
                            resultCode = 401;
                            return 401;
                        }

                    // A real 403 response has its body read as text before the entity is consumed.
                    // A blacklisted device gives 1015, anything else 403, and a failed read also
                    // ends in 403.
                    case HttpStatus.SC_FORBIDDEN:

                        {
                            if (httpResponse != null
                                    && httpResponse.getStatusLine()
                                            .getStatusCode() == 403) {
                                HttpEntity httpEntity = httpResponse
                                        .getEntity();
                                if (httpEntity != null) {
                                    try {
                                        String blacklistResponse = EntityUtils
                                                .toString(httpEntity);
                                        httpEntity.consumeContent();
                                        boolean isDeviceBlacklisted = ServiceActivationUtil
                                                .isDeviceBlacklisted(blacklistResponse);
                                        if (isDeviceBlacklisted) {
                                            return 1015;
                                        }
                                        resultCode = 403;
                                        return 403;
                                    } catch (IOException e) {
                                        DebugLog
                                                .logErrorWithException(
                                                        "SmartChat:ServiceActivationNumberVerification",
                                                        "IOException ", e);
                                    }
                                }
                                return 403;
                            }
                            // a 403 without a response is handled like a 404
                            break;
                        }

                    // Leaves the switch so the shared not-found handling after it returns 404.
                    case HttpStatus.SC_NOT_FOUND:

                        {
                            break;
                        }

                    // Reached both for a real 408 response and for the 408 set from a timeout or
                    // IOException. Every path here returns 1000.
                    case 408:

                        {
                            if (httpResponse != null
                                    && httpResponse.getStatusLine()
                                            .getStatusCode() == 408) {
                                HttpEntity httpEntity = httpResponse
                                        .getEntity();
                                if (httpEntity != null) {
                                    try {
                                        httpEntity.consumeContent();
                                    } catch (IOException e) {
                                        DebugLog
                                                .logErrorWithException(
                                                        "SmartChat:ServiceActivationNumberVerification",
                                                        "IOException ", e);
                                    }
                                }
                            }
                            resultCode = 1000;
                            return 1000;
                        }

                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:

                        {
                            return 500;
                        }

                    case HttpStatus.SC_SERVICE_UNAVAILABLE:

                        {
                            return 503;
                        }

                    // A 511 status returns 1012.
                    case 511:

                        {
                            return 1012;
                        }

                    // Any unlisted status, including the status 0 left by an unexplained null
                    // response, returns 1103.
                    default:

                        {
                            resultCode = 1103;
                            return 1103;
                        }

                }

                // Reached only from the 404 case and from a 403 without a response. The entity is
                // consumed only for a real 404 response.
                if (httpResponse != null
                        && httpResponse.getStatusLine()
                                .getStatusCode() == 404) {
                    HttpEntity httpEntity = httpResponse
                            .getEntity();
                    if (httpEntity != null) {
                        try {
                            httpEntity.consumeContent();
                        } catch (IOException e) {
                            DebugLog
                                    .logErrorWithException(
                                            "SmartChat:ServiceActivationNumberVerification",
                                            "IOException ", e);
                        }
                    }
                }
                resultCode = 404;
                return 404;

            } catch (Settings.SettingNotFoundException e) {
                DebugLog.logError(
                        "SmartChat:ServiceActivationNumberVerification",
                        "ServiceActivationRequestTask SettingNotFoundException "
                                + e);
                resultCode = 1013;
                return 1013;
            }
        }
    }

    /**
     * With CarrierRules.getCounter() at 0, the spinner position is used. Otherwise the counter is
     * converted to a string and looked up as a country code. Example: a counter of 44 looks up
     * "44", and the spinner, which onCreate hides in that case, is ignored.
     */
    public final int getSelectedCountryIndex() {

        int countryIndex = CarrierRules.getCounter() == 0 ? countrySpinner
                .getSelectedItemPosition() : ServiceActivationUtil.getIndexFromCountryCode(String
                .valueOf(CarrierRules.getCounter()));

        return countryIndex;
    }

    /**
     * Cancels any current task, stores the context in the static appContext and creates the new
     * task without executing it, so the caller must call execute.
     */
    public final ServiceActivationRequestTask newRequestTask(Context context) {

        DebugLog.logDebug(
                "SmartChat:ServiceActivationNumberVerification",
                "Enter returnServiceActivationRequestTask Return New Task");

        if (serviceActivationTask != null) {
            DebugLog.logDebug(
                    "SmartChat:ServiceActivationNumberVerification",
                    "mServiceActivationTask != null");
            serviceActivationTask.cancel(true);
        }

        appContext = context;
        serviceActivationTask = new ServiceActivationRequestTask(context);
        return serviceActivationTask;
    }

    /**
     * Show the loading screen.
     */
    public final void showProgressDialog() {
        DebugLog
                .logInfo("SmartChat:ServiceActivationNumberVerification",
                        "showProgressDialog()");

        Context contxt = this;
        if (activationContext != null) {
            DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "verify SAS context");
            contxt = activationContext;
        } else {
            DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "verify this context");
        }
        progressDialog = null;
        progressDialog = (AlertDialog) DialogFactory.progressDialog(contxt,
                contxt.getString(R.string.verify_number_alert_message));
        if (progressDialog != null) {
            progressDialog.setCancelable(false);
            progressDialog.getWindow().addFlags(2);
            progressDialog.show();
        } else {
            DebugLog
                    .logDebug("SmartChat:ServiceActivationNumberVerification",
                            "progressDialog == null : cannot show progress dialog");
        }
    }

    /**
     * A true argument stores AVAILABLE and false stores UNAVAILABLE. handleActivation runs only
     * when the stored state differs from the previous one, so repeated reports of the same state
     * are ignored.
     */
    @Override
    public final void onServiceAvailabilityChanged(boolean cellularServiceDown) {
        DebugLog.logDebug(
                "SmartChat:ServiceActivationNumberVerification",
                "onCellularStateChanged : isCellularServiceAvailable: "
                        + cellularServiceDown);

        cellularState = cellularServiceDown ? CellularServiceState.AVAILABLE
                : CellularServiceState.UNAVAILABLE;

        DebugLog.logDebug(
                "SmartChat:ServiceActivationNumberVerification",
                "mCellularServiceAvailableState: "
                        + cellularState
                        + " mPrevCellularServiceAvailableState: "
                        + previousCellularState);

        if (previousCellularState != cellularState) {
            DebugLog
                    .logDebug(
                            "SmartChat:ServiceActivationNumberVerification",
                            "Call handleActivation as cellular service state has changed!");

            handleActivation();
        }

        previousCellularState = cellularState;
    }

    /**
     * storeFormattedMsisdn must run first, because the "number" extra is read from the shared
     * ServiceActivationUtil.text it fills.
     */
    public final void startAltNumberActivity() {

        DebugLog.logDebug(
                "SmartChat:ServiceActivationNumberVerification",
                "Enter startAltNumberActivity");

        Intent startAltNumberActivity = new Intent(this,
                ServiceActivationAltNo.class);
        if(getIntent() != null && getIntent().getBooleanExtra("start_dialer", false)) {
            startAltNumberActivity.putExtra("start_dialer", true);
        }
        storeFormattedMsisdn();
        startAltNumberActivity.putExtra("number", ServiceActivationUtil.text);
        startActivity(startAltNumberActivity);
    }

    /**
     * Sends the finish broadcast before the default back handling, so every component registered
     * for that action receives it, this activity's own finishReceiver included.
     */
    @Override
    public void onBackPressed() {
        DebugLog.logInfo("SmartChat:ServiceActivationNumberVerification",
        "onBackPressed()");

        broadcastFinish(this);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        DebugLog.logInfo(
                "SmartChat:ServiceActivationNumberVerification",
                "Enter onCreate");
        // On newer targets the screen needs the engine started, every permission granted and the
        // battery whitelist. Missing permissions open the permission screen and finish this
        // activity. An engine that isn't started returns early without finishing, with no layout
        // set and receiversRegistered left false.
        if (AppUtils.targetsMarshmallowOrLater()) {
            if (Engine.initMediaStack().isStarted()) {
                if (!AppUtils.areAllPermissionsGranted() || !AppUtils.isAppInBatteryWhitelist()) {
                    DebugLog.logWarn("SmartChat:ServiceActivationNumberVerification",
                            "All permissions are not granted/ App is not in whitelist.");
                    com.ixvolia.ello.ui.AppUtils.showPermissionRequestDozeModeScreen(this, "");
                    finish();
                    return;
                }
            } else {
                return;
            }
        }
        // Set before the task or progress dialog can use it.
        activationContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        {
            // Registration comes before setContentView, and receiversRegistered is set immediately
            // after, so onDestroy undoes exactly what was registered here.
            registerReceiver(finishReceiver, new IntentFilter(
            "com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_NUM_VER"));
            CellularStateMonitor.getInstance().addListener(this);
            receiversRegistered = true;
            // Devices at most 480 pixels wide get the separate small-screen layout.
            if (AppUtils.getDisplayWidth() <= 480) {
                setContentView(R.layout.smart_chat_service_activation_number_verification_480x800);
            } else {
                setContentView(R.layout.smart_chat_service_activation_number_verification);
            }
            savingState = false;

            countrySpinner = (Spinner) findViewById(R.id.msisdn_country);
            TelephonyInfo deviceInfo = TelephonyInfo.getInstance(this);
            String deviceMSISDN = deviceInfo.getLine1Number();
            boolean isCountryBelgium = false;
            DebugLog.logDebug(
                    "SmartChat:ServiceActivationNumberVerification",
                    (new StringBuilder()).append("Msisdn is : ")
                            .append(deviceMSISDN).append(" Country code is ")
                                .append(deviceInfo
                                        .getSimCountryIso()).toString());


            CountryCodeUtils.load();
            String countries[] = getResources().getStringArray(
                    R.array.activation_countries_default);

            ConversationUiProvider conversationUiProvider = ConversationUiProvider
                    .getInstance();
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                    this, android.R.layout.simple_spinner_dropdown_item,
                    countries);

            // With a non-zero counter the country comes from CarrierRules, so the spinner is
            // hidden, although it still gets its adapter and listener.
            if (CarrierRules.getCounter() != 0) {
                countrySpinner.setVisibility(8);
            }
            countrySpinner.setAdapter(adapter);
            countrySpinner.setOnItemSelectedListener(new CountrySpinnerListener(this));

            // When the default code is in the index map, the spinner is set to the mapped index
            // plus one. Example: a mapped index of 5 selects position 6. Without a default code,
            // position 0 is selected and the watcher gets no region.
            String defaultCountry = AppUtils.getDefaultCountryCode();
            if (defaultCountry != null) {
                // load runs again only if the map is still null at this point.
                if (CountryCodeUtils.countryIndexMap == null)
                    CountryCodeUtils.load();
                if (CountryCodeUtils.countryIndexMap.size() > 0
                        && CountryCodeUtils.countryIndexMap.containsKey(defaultCountry)) {
                    // Only the code "be" sets isCountryBelgium, which changes how extractMsisdn
                    // reads the SIM's line number.
                    if (defaultCountry.equals("be")) {
                        DebugLog
                                .logDebug(
                                        "SmartChat:ServiceActivationNumberVerification",
                                        "be");
                        isCountryBelgium = true;
                    } else {
                        DebugLog
                                .logDebug(
                                        "SmartChat:ServiceActivationNumberVerification",
                                        "!be");
                        isCountryBelgium = false;
                    }
                    DebugLog
                            .logDebug(
                                    "SmartChat:ServiceActivationNumberVerification",
                                    "set selection ");
                            countrySpinner.setSelection((CountryCodeUtils.countryIndexMap
                                    .get(defaultCountry)).intValue() + 1);
                }
                msisdnWatcher = new PhoneNumberFormattingWatcher(
                        defaultCountry.toUpperCase());
            } else {
                DebugLog
                        .logDebug(
                                "SmartChat:ServiceActivationNumberVerification",
                                "set selection 0");
                countrySpinner.setSelection(0);
                msisdnWatcher = new PhoneNumberFormattingWatcher();
            }

            msisdnInput = (EditTextBackEvent) findViewById(R.id.msisdn_number);

            // Pre-fills the field from the SIM line number, formatted for the default region when
            // one is known and left as extracted otherwise.
            if (deviceMSISDN != null && !deviceMSISDN.equals(""))
            {
                    SpannableStringBuilder formattedNumber = new SpannableStringBuilder();

                    String msisdn = ServiceActivationUtil.extractMsisdn(
                            deviceMSISDN, isCountryBelgium);
                if (defaultCountry != null) {
                        formattedNumber.append(ServiceActivationUtil.formatNumberForRegion(msisdn,
                            defaultCountry));
                    } else {
                        formattedNumber.append(msisdn);
                }
                msisdnInput.setText(formattedNumber);
            }

            // The touch, key, IME-back and continue listeners all share the same
            // ConversationUiProvider instance.
            msisdnInput.setOnTouchListener(new PhoneNumberTouchListener(this, conversationUiProvider));

            msisdnInput.setOnKeyListener(new EnterKeyListener(this, conversationUiProvider));

            msisdnInput
                    .setOnEditTextImeBackListener(new ImeBackListener(this, conversationUiProvider));


            msisdnInput.addTextChangedListener(msisdnWatcher);

            TextView instructions = (TextView) findViewById(R.id.verify_number_instructions);
            AppLibRegistry.getAppHost();
            instructions.setText(R.string.verify_number_instructions);
            Button cont = (Button) findViewById(R.id.verify_number_continue);

            cont.setOnClickListener(new ContinueButtonListener(this, conversationUiProvider));
            com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(R.color.primary_background));
        }
    }

    @Override
    public void onDestroy() {

        DebugLog.logInfo(
                "SmartChat:ServiceActivationNumberVerification",
                "OnDestroy");

        super.onDestroy();

        // Cleanup is skipped when onCreate returned before registering the receivers. This
        // avoids unregistering receivers that were never registered, since unregisterReceiver
        // throws for those.
        boolean cleanUp = receiversRegistered;
        // The screen-off receiver is registered in every onStart, even after an early return from
        // onCreate, so it is removed before the cleanUp check.
        if (screenOffRegistered) {
            unregisterReceiver(screenOffReceiver);
            screenOffRegistered = false;
        }

        if (!cleanUp) {
            return;
        }
        // Dismissed here as well as in onStop, so a dialog shown after the last onStop does not
        // outlive the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        unregisterReceiver(finishReceiver);
        CellularStateMonitor.getInstance().removeListener(this);

    }

    @Override
    protected void onPause() {

        DebugLog.logInfo(
                "SmartChat:ServiceActivationNumberVerification",
                "onPause Enter");

        ConversationUiProvider conversationUiProvider = ConversationUiProvider
                .getInstance();
        // The keyboard is hidden only on the pause that switches the provider flag on. Later
        // pauses, with the flag already set, skip it.
        if (!conversationUiProvider.isActivityEnabled(this)) {
            conversationUiProvider.setActivityFlag(this, true);
            InputMethodManager inputMethodManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // hide keyboard when paused
            if (msisdnInput != null) {
                // Null-checked because msisdnInput is never assigned when onCreate returned early.
                inputMethodManager.hideSoftInputFromWindow(
                        msisdnInput.getApplicationWindowToken(), 0);
            }
        }
        super.onPause();
    }

    @Override
    protected void onRestart() {

        DebugLog.logInfo(
                "SmartChat:ServiceActivationNumberVerification",
                "onRestart Enter");

        savingState = false;
        // Closes any activity this one started for a result with request codes 100 or 101. onStart
        // and onResume do the same.
        finishActivity(100);
        finishActivity(101);
        super.onRestart();
    }

    @Override
    public void onResume() {

        DebugLog.logInfo(
                "SmartChat:ServiceActivationNumberVerification",
                "onResume");

        super.onResume();

        savingState = false;
        finishActivity(100);
        finishActivity(101);

        // Repeats the permission and whitelist check from onCreate, so revoking a permission while
        // the screen is in the background finishes it on return. An engine that isn't started is
        // not handled here.
        if (AppUtils.targetsMarshmallowOrLater()) {
            if (Engine.initMediaStack().isStarted()) {
                if (!AppUtils.areAllPermissionsGranted() || !AppUtils.isAppInBatteryWhitelist()) {
                    DebugLog.logWarn("SmartChat:ServiceActivationNumberVerification",
                            "All permissions are not granted/ App is not in whitelist.");
                    com.ixvolia.ello.ui.AppUtils.showPermissionRequestDozeModeScreen(this, "");
                    finish();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        DebugLog.logDebug(
                "SmartChat:ServiceActivationNumberVerification",
                "Enter onSaveInstanceState");

        savingState = true;

        // Dismissed before the superclass saves state, so these dialogs are not restored with the
        // activity.
        if (this.dialogsShowing) {
            if (phoneVerificationDialog != null) {
                phoneVerificationDialog.dismiss();
                phoneVerificationDialog = null;
            }
            if (unavailableDialog != null) {
                unavailableDialog.dismiss();
                unavailableDialog = null;
            }
        }
        super.onSaveInstanceState(outState);
        DebugLog.logDebug(
                "SmartChat:ServiceActivationNumberVerification",
                "Exit onSaveInstanceState");
    }

    @Override
    protected void onStart() {

        DebugLog.logInfo(
                "SmartChat:ServiceActivationNumberVerification",
                "onStart Enter");

        savingState = false;
        finishActivity(100);
        finishActivity(101);
        super.onStart();

        // Only when the carrier counter is non-zero and the field exists is the cursor moved to
        // the end of the text and the extra watcher attached.
        if (CarrierRules.getCounter() != 0 && msisdnInput != null) {

            Selection.setSelection(msisdnInput.getText(), msisdnInput
                    .getText().length());

            Selection.setSelection(msisdnInput.getText(), msisdnInput
                    .getText().length());

            msisdnInput.removeTextChangedListener(textWatcher);
            msisdnInput.addTextChangedListener(textWatcher);

        }

        // Registered on every onStart and removed only in onDestroy. While it is registered, the
        // receiver sees the system screen-off broadcast.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, intentFilter);
        screenOffRegistered = true;
    }

    @Override
    protected void onStop() {
        DebugLog.logInfo(
                "SmartChat:ServiceActivationNumberVerification",
                "onStop Enter");
        super.onStop();

        DebugLog
                .logDebug(
                        "SmartChat:ServiceActivationNumberVerification",
                        (new StringBuilder()).append("onStop Enter : ").append(
                                dialogsShowing).toString());

        // The same dismissal as in onSaveInstanceState, so the two dialogs don't stay attached to
        // a stopped activity.
        if (this.dialogsShowing) {
            if (phoneVerificationDialog != null) {
                phoneVerificationDialog.dismiss();
                phoneVerificationDialog = null;
            }
            if (unavailableDialog != null) {
                unavailableDialog.dismiss();
                unavailableDialog = null;
            }
        }
        // The progress dialog is dismissed on every stop, whatever dialogsShowing is, so onStop
        // never leaves a blocking, non-cancelable dialog behind.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

}
