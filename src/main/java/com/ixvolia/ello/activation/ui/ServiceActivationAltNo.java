/*
 * Collects an alternate phone number with a country code, confirms it with the user, then sends it
 * to the activation server in a background task and routes the outcome. onCreate pre-fills the
 * number from the SIM line number and picks the spinner entry from the default country code.
 * startPhase2Engine then runs ServiceActivationRequestTask, sets the own number and starts the
 * engine's second phase. The task turns pre-checks, HTTP status codes and connection errors into
 * integer result codes posted to resultHandler, and keeps a session cookie on success.
 * handleActivation2 combines httpState with the cellularState reported through
 * onServiceAvailabilityChanged, and either shows a retry dialog or opens ServiceActivationActivate
 * with the number and cookie.
 */
package com.ixvolia.ello.activation.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.ui.ConversationUiProvider;
import com.ixvolia.ello.ui.EditTextBackEvent;
import com.ixvolia.ello.ui.PhoneNumberFormattingWatcher;
import com.ixvolia.ello.ui.UiHelper;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.activation.CountryCodeUtils;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.ServiceActivationUtil.InternetConnectivity;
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

/**
 * This activity handles a small portion of the service activation flow: it shares
 * an alternate phone number with the server.
 */
@SuppressLint("ValidFragment")
public class ServiceActivationAltNo extends Activity implements
        CellularStateMonitor.CellularStateListener {

    /**
     * Request codes of child activities that finishActivity closes in onStart, onRestart and
     * onResume, so none of them stay open when this screen comes back.
     */
    private static int firstRequestCode = 100;
    static int secondRequestCode = 101;
    /**
     * Pre-filled number from the SIM line number. When the region is in the country map, onCreate
     * reduces it to the alert format without phone formatting.
     */
    private String formattedMsisdn = null;
    /**
     * Holds whichever dialog was built last: the no-service retry dialog from handleActivation2 or
     * the dialog from VerificationDialogFragment, since both assign this field.
     */
    AlertDialog noServiceDialog;
    AlertDialog details;
    /**
     * Number field. It is only assigned once onCreate gets past the engine and permission checks,
     * and onDestroy relies on that to tell whether setup ran.
     */
    EditTextBackEvent msisdn;
    Spinner countrySpinner;
    /**
     * Verifying dialog from showProgressDialog. onDestroy dismisses it and clears the reference.
     */
    AlertDialog progressDialog;
    /**
     * Settings taken from the media stack when the activity object is constructed. The background
     * task reads the provisioning mode from them.
     */
    NgnSettings settings = Engine.initMediaStack().getSettings();
    /**
     * Current request, if any. startPhase2Engine and showTimeoutDialog cancel it before it is
     * replaced or abandoned.
     */
    ServiceActivationRequestTask serviceActivationTask;
    private VerificationDialogFragment verificationDialogFragment;
    /**
     * Last result code delivered by onPostExecute. It stays -1 until a request has finished
     * without being cancelled.
     */
    private int activationResult = -1;
    PhoneNumberFormattingWatcher phoneNumberFormatter = null;
    /**
     * True between onSaveInstanceState and the next onStart, onRestart or onResume, each of which
     * resets it.
     */
    boolean instanceStateSaved = false;

    /**
     * When set, onSaveInstanceState and onStop dismiss verificationDialogFragment, which must then
     * be non-null.
     */
    boolean verificationDialogShowing = false;
    Dialog pendingDialog = null;
    boolean activationCompleted = false;
    /**
     * Set by onPreExecute and cleared by showTimeoutDialog.
     */
    boolean taskRunning = false;
    /**
     * Value of the last Set-Cookie header of a 200 response. It is forwarded to
     * ServiceActivationActivate and is null until such a response arrives.
     */
    private String sessionCookie = null;

    /**
     * This enum defines cellular service states
     */
    private enum CellularState {
        /**
         * NOT_INITIALIZED is only the starting value; onServiceAvailabilityChanged only ever
         * assigns AVAILABLE or UNAVAILABLE.
         */
        NOT_INITIALIZED, AVAILABLE, UNAVAILABLE
    }

    /**
     * This enum defines http states
     */
    enum HttpState {
        /**
         * While the state is NOT_INITIALIZED, handleActivation2 only logs. After acting, it resets
         * the state to NOT_INITIALIZED, so each INITIALIZED state is acted on once.
         */
        NOT_INITIALIZED, INITIALIZED

    }

    private CellularState cellularState = CellularState.NOT_INITIALIZED;
    HttpState httpState = HttpState.NOT_INITIALIZED;
    /**
     * Last reported cellular state, compared in onServiceAvailabilityChanged so that only a change
     * reruns handleActivation2.
     */
    private CellularState previousCellularState = CellularState.NOT_INITIALIZED;
    /**
     * Registered in onCreate for the action that sendFinishBroadcast sends, and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver finishReceiver = new AltNoFinishActivityReceiver(this);
    /**
     * Receives plain message codes: 1 when a request starts, and 2 before the retry dialog or the
     * next activity is shown.
     */
    final Handler uiHandler = new ActivationHandler(this);
    /**
     * Receives each request result code as the message what, including 1000 from
     * showTimeoutDialog.
     */
    private final Handler resultHandler = new AltNoHolder(this);
    /**
     * Attached in onStart, next to phoneNumberFormatter, which onCreate adds.
     */
    TextWatcher msisdnTextWatcher = new CountryCodeTextWatcher(this);
    /**
     * Context set by the task constructor. The background checks use it, and showProgressDialog
     * falls back to the activity while it is null.
     */
    private Context dialogContext;
    /**
     * Registered for ACTION_SCREEN_OFF in onStart and unregistered in onDestroy.
     */
    private final BroadcastReceiver screenOffReceiver = new ScreenOffReceiver(this);

    /**
     * This method sends a broadcast message to finish ServiceActivationAltNo Activity
     *
     * @param context : Activity context
     * @return always true
     */
    public static boolean sendFinishBroadcast(Context context) {
        // Every registered finishReceiver gets the action, including this activity's own.
        // sendBroadcast returns without waiting for delivery.
        DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "Enter done");
        context.sendBroadcast(new Intent(
                "com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_ALT_NUM"));
        return true;
    }

    /**
     * Starts activity Activation activity
     */
    final void startActivationActivity() {
        // The start_dialer flag is passed on only when it was true in the intent that opened this
        // screen.
        Intent act_Intent = new Intent(ServiceActivationAltNo.this, ServiceActivationActivate.class);
        if (getIntent() != null && getIntent().getBooleanExtra("start_dialer", false)) {
            act_Intent.putExtra("start_dialer", true);
        }
        if (msisdn != null && msisdn.getText() != null && !msisdn.getText().equals("")) {
            act_Intent.putExtra("msisdn", msisdn.getText().toString());
        }
        // The number is built the same way as in the request task: the field text is combined with
        // the spinner position, then phone formatting is removed.
        String number = ServiceActivationUtil.formatMsisdnForAlert(msisdn.getText().toString(), countrySpinner.getSelectedItemPosition());
        number = ServiceActivationUtil.stripPhoneFormatting(number);
        // The number is both saved in settings and put in the intent.
        Engine.initMediaStack().getSettings().setString(ConfigKeys.STORED_NUMBER, number);
        act_Intent.putExtra("number", number);
        // sessionCookie is null when no 200 response carrying a Set-Cookie header has been
        // received.
        act_Intent.putExtra("cookie", sessionCookie);
        startActivity(act_Intent);
    }

    /**
     * This method handles activation based on cellular service and http states
     */
    final void handleActivation2() {
        DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "Enter handleActivation(). " +
                "http state : " + httpState);
        DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "Enter handleActivation(). " +
                "cellular state : " + cellularState);
        // Without an HTTP result nothing happens here, so a cellular change before the server
        // answers does not move the flow forward.
        if (httpState == HttpState.NOT_INITIALIZED) {
            DebugLog.logDebug("SmartChat:ServiceActivationAltNo",
                    "http ok response has not been received!!  " + "http response: "
                    + httpState + ".  cellular serv: " + cellularState);
        } else if (cellularState == CellularState.UNAVAILABLE) {
            DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "" +
                    "Enter cellular service not available condition ");
            // Cellular service is missing after an HTTP result, so a retry dialog is shown. It is
            // kept in noServiceDialog, and its button goes to RetryClickListener.
            Dialog train;
            RetryClickListener retryListener = new RetryClickListener(this);

            // Message 2 is posted to uiHandler in both acting branches, before the dialog is shown
            // or the next activity starts.
            uiHandler.sendMessage(uiHandler.obtainMessage(2));
            train = DialogFactory.getDialogWithPositiveButton(
                    ServiceActivationAltNo.this,
                    R.string.serviceactivation_area_detail,
                    retryListener,
                    R.string.serviceactivation_area_title,
                    -1,
                    R.string.serviceactivation_area_title_retry);
            noServiceDialog = (AlertDialog) train;
            noServiceDialog.show();
            // After this reset, later cellular changes do nothing until httpState is set to
            // INITIALIZED again.
            httpState = HttpState.NOT_INITIALIZED;
        } else {
            // Reached when service is AVAILABLE and also when it is still NOT_INITIALIZED; an
            // unreported state counts as available here.
            DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "start startActivationActivate");
            uiHandler.sendMessage(uiHandler.obtainMessage(2));
            startActivationActivity();
            httpState = HttpState.NOT_INITIALIZED;
        }
    }

    /**
     * Asks the user to confirm the entered alternate number.
     */
    static void showNumberConfirmationDialog(ServiceActivationAltNo activity) {
        // The message shows the number in alert format, built from the field text and spinner
        // position, not the stripped form that is sent to the server.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.serviceactivationalt_verificationmsg));
        builder.setMessage(activity.getString(R.string.verificationCopy,
                ServiceActivationUtil.formatMsisdnForAlert(activity.msisdn.getText().toString(),
                        activity.countrySpinner.getSelectedItemPosition()),
                NgnAppInfo.getContext().getResources().getString(R.string.systemProductName)));
        // Approve and cancel go to ApproveDialogClickListener and CancelDialogClickListener, both
        // bound to the activity.
        builder.setPositiveButton(R.string.systemProductName, new ApproveDialogClickListener(activity));
        builder.setNegativeButton(2131558980, new CancelDialogClickListener(activity));
        activity.details = builder.create();
        activity.details.show();
    }

    /**
     * Starts the activation request and the second engine phase for the entered number.
     */
    static void startPhase2Engine(ServiceActivationAltNo activity) {
        DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "Enter startPhase2Engine");
        // The bar is looked up in the current layout, which may lack it. When found, its progress
        // restarts at 0.
        ProgressBar progressBar = (ProgressBar) activity.findViewById(2131493605);
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the older request
        // cannot post a result after the new one starts.
        if (activity.serviceActivationTask != null) {
            DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "mServiceActivationTask != null");
            activity.serviceActivationTask.cancel(true);
        }
        // activity is both the outer instance and the context argument, and the constructor copies
        // it into dialogContext.
        activity.serviceActivationTask = activity.new ServiceActivationRequestTask(activity);
        if (activity.serviceActivationTask != null) {
            // execute runs the request on a worker thread. The own-number update and engine start
            // below go ahead without waiting for the server.
            activity.serviceActivationTask.execute(new Void[0]);
        }
        // The own number keeps the alert formatting, while the request and the next activity use
        // the stripped form.
        NgnPhoneNumber.setOwnNumber(ServiceActivationUtil.formatMsisdnForAlert(
                activity.msisdn.getText().toString(), activity.countrySpinner.getSelectedItemPosition()));
        // The explicit class means only NgnWorkerService receives the phase 2 action.
        Intent engineIntent = new Intent("com.selnevan.ello.ACTION_START_ENGINE_PHASE2_INTENT");
        engineIntent.setClass(activity, NgnWorkerService.class);
        GlobalBroadcastReceiver.startWorkerService(activity, engineIntent);
    }

    /**
     * Screen off while the request runs: the request is cancelled and ends as a timeout (1000).
     */
    static void showTimeoutDialog(ServiceActivationAltNo activity) {
        if (activity.serviceActivationTask != null) {
            activity.serviceActivationTask.cancel(true);
        }
        // A cancelled task skips onPostExecute, so the timeout code is posted here instead.
        // activationResult keeps its previous value.
        activity.taskRunning = false;
        activity.resultHandler.sendMessage(activity.resultHandler.obtainMessage(1000));
    }

    /**
     * Shows the verifying progress dialog.
     */
    public final void showProgressDialog() {
        DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "showProgressDialog()");
        // Falls back to the activity when no task has set dialogContext yet.
        Context context = dialogContext != null ? dialogContext : this;
        progressDialog = (AlertDialog) DialogFactory.progressDialog(
                context, context.getString(R.string.verifying));
        if (progressDialog != null) {
            // The dialog cannot be cancelled, so back cannot dismiss it while verifying.
            // FLAG_DIM_BEHIND dims the screen behind it.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progressDialog.show();
        } else {
            DebugLog.logError("SmartChat:ServiceActivationAltNo",
                    "progressDialog == null : cannot show progress dialog");
        }
    }

    /**
     * This callback method is invoked when the cellular service is changed.
     */
    @Override
    public final void onServiceAvailabilityChanged(boolean aIsCellularServiceAvailable) {
        DebugLog.logDebug("SmartChat:ServiceActivationAltNo",
                "onCellularStateChanged :" + " isCellularServiceAvailable: "
                + aIsCellularServiceAvailable);
        if (aIsCellularServiceAvailable) {
            cellularState = CellularState.AVAILABLE;
        } else {
            cellularState = CellularState.UNAVAILABLE;
        }
        DebugLog.logDebug("SmartChat:ServiceActivationAltNo",
                "mCellularServiceAvailableState: " + cellularState
                + " mPrevCellularServiceAvailableState: " + previousCellularState);
        // The first report always differs, because the previous state starts as NOT_INITIALIZED.
        // Example: reports false, false, true run handleActivation2 for the first false and for
        // true only.
        if (previousCellularState != cellularState) {
            DebugLog.logDebug("SmartChat:ServiceActivationAltNo",
                    "Call handleActivation as cellular service " + "state has changed!");
            handleActivation2();
        }
        // Updated after handleActivation2, so a repeated equal report is ignored.
        previousCellularState = cellularState;
    }

    @Override
    public void onBackPressed() {
        // The finish broadcast also reaches this activity's own receiver. finishAffinity then
        // closes this activity and those below it in the task with the same affinity, before
        // ConfigPullOnVersion.restartActivation is called.
        DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "onBackPressed()");
        ServiceActivationAltNo.sendFinishBroadcast(ServiceActivationAltNo.this);
        finishAffinity();
        ConfigPullOnVersion.getInstance();
        ConfigPullOnVersion.restartActivation();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logInfo("SmartChat:ServiceActivationAltNo", "Enter onCreate");
        // When the engine is not started, onCreate returns before any layout, receiver or listener
        // is set up, and the activity is finished. onDestroy checks whether that setup ran so it
        // does not unregister what was never registered.
        if (AppUtils.targetsMarshmallowOrLater()) {
            if (!Engine.initMediaStack().isStarted()) {
                finish();
                return;
            }
            // On the same target check, missing permissions or a missing battery whitelist entry
            // send the user to the permission and doze screen and end this activity. onResume
            // repeats this check.
            if (!AppUtils.areAllPermissionsGranted() || !AppUtils.isAppInBatteryWhitelist()) {
                DebugLog.logWarn("SmartChat:ServiceActivationAltNo", "All permissions are not " +
                        "granted/ App is not in whitelist.");
                com.ixvolia.ello.ui.AppUtils.showPermissionRequestDozeModeScreen(this, "");
                finish();
                return;
            }
        }


        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The receiver and cellular listener are registered only after the early returns, which is
        // what the msisdn check in onDestroy relies on.
        this.registerReceiver(this.finishReceiver, new IntentFilter(
                "com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_ALT_NUM"));
        CellularStateMonitor.getInstance().addListener(this);
        // A display width of 480 or less gets the small layout.
        if (AppUtils.getDisplayWidth() <= 480) {
            setContentView(R.layout.serviceactivationalt_nonumber_small);
        } else {
            setContentView(R.layout.serviceactivationalt_nonumber);
        }
        TextView warn = (TextView) this.findViewById(R.id.login_activity_branding_header);
        AppLibRegistry.getAppHost();
        warn.setText(R.string.activationAltNumberTitle);

        instanceStateSaved = false;
        countrySpinner = (Spinner) this.findViewById(R.id.activationalt_country);
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(ServiceActivationAltNo.this);
        String msisdnNo = telephonyInfo.getLine1Number();
        DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "Msisdn is : " + msisdnNo +
                " Country code is " + telephonyInfo.getSimCountryIso());
        // Country codes are loaded before the map is read below, and loaded again if the map is
        // still null.
        CountryCodeUtils.initCountryCodes();
        // The spinner lists the country_codes array. For a region in countryCodeMap, the spinner
        // position is the map value plus one, and position 0 is chosen when no region code is
        // known. Example: a map value of 20 selects position 21.
        String[] countryCodes = getResources().getStringArray(R.array.country_codes);
        ConversationUiProvider uiCallbackProvider = ConversationUiProvider.getInstance();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, countryCodes);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setOnItemSelectedListener(
                new CountryCodeSelectedListener(ServiceActivationAltNo.this));
        // Only true when the region code is exactly "be" and present in the map. It changes how
        // extractMsisdn treats the SIM number.
        boolean isNumberBeLocal = false;
        String regionCode = AppUtils.getDefaultCountryCode();
        if (regionCode != null) {
            if (CountryCodeUtils.countryCodeMap == null) {
                CountryCodeUtils.initCountryCodes();
            }
            if (CountryCodeUtils.countryCodeMap.size() > 0
                    && CountryCodeUtils.countryCodeMap.containsKey(regionCode)) {
                if (regionCode.equals("be")) {
                    DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "be");
                    isNumberBeLocal = true;
                } else {
                    DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "!be");
                }
                DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "set selection ");
                countrySpinner.setSelection(CountryCodeUtils.countryCodeMap.get(regionCode) + 1);
            }
            // The formatter gets the upper-case region, so "be" becomes "BE". It is built even
            // when the region is not in the map, in which case the spinner keeps its default
            // selection.
            phoneNumberFormatter = new PhoneNumberFormattingWatcher(regionCode.toUpperCase());
        } else {
            DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "set selection 0");
            countrySpinner.setSelection(0);
            phoneNumberFormatter = new PhoneNumberFormattingWatcher();
        }
        msisdn = (EditTextBackEvent) findViewById(R.id.activationalt_number);
        // The field is pre-filled only when the SIM reports a non-empty line number; otherwise it
        // keeps its layout text.
        if (msisdnNo != null && !msisdnNo.equals("")) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            formattedMsisdn = ServiceActivationUtil.extractMsisdn(msisdnNo, isNumberBeLocal);
            if (regionCode != null) {
                // The field shows the region formatting. For a region in the map, formattedMsisdn
                // keeps the alert format with phone formatting removed.
                String regionSpecificNo = ServiceActivationUtil.formatNumberForRegion(formattedMsisdn, regionCode);
                builder.append(regionSpecificNo);
                if (CountryCodeUtils.countryCodeMap.containsKey(regionCode)) {
                    formattedMsisdn = ServiceActivationUtil.formatMsisdnForAlert(formattedMsisdn, CountryCodeUtils.countryCodeMap.get(regionCode) + 1);
                    formattedMsisdn = ServiceActivationUtil.stripPhoneFormatting(formattedMsisdn);
                }
            } else {
                // Without a region code, the extracted number is shown as is.
                builder.append(formattedMsisdn);
            }
            msisdn.setText(builder);
        }

        // Touch, key and IME back events on the field go to listeners that share the same
        // ConversationUiProvider.
        msisdn.setOnTouchListener(new ActivationTouchListener(ServiceActivationAltNo.this, uiCallbackProvider));
        msisdn.setOnKeyListener(new ActivationKeyListener(ServiceActivationAltNo.this, uiCallbackProvider));
        msisdn.setOnEditTextImeBackListener(new ActivationImeListener(ServiceActivationAltNo.this, uiCallbackProvider));
        // Added once here; msisdnTextWatcher is attached separately in onStart.
        msisdn.addTextChangedListener(phoneNumberFormatter);

        Button sendButton = (Button) findViewById(R.id.send_alt_button);
        sendButton.setOnClickListener(new ActivationSendClickListener(ServiceActivationAltNo.this, uiCallbackProvider));
        com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(R.color.activity_function_color));
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "OnDestroy");
        super.onDestroy();
        // msisdn is only set once onCreate has registered the receivers and the listener.
        if (msisdn == null) {
            return;
        }
        // A dialog still attached when the activity is destroyed would leak its window, so it is
        // dismissed and the reference dropped.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Releasing both receivers and the cellular listener stops broadcasts and
        // onServiceAvailabilityChanged from reaching the destroyed activity.
        unregisterReceiver(screenOffReceiver);
        unregisterReceiver(finishReceiver);
        CellularStateMonitor.getInstance().removeListener(this);
    }

    @Override
    protected void onPause() {
        DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "onPause Enter");
        // Only when the provider does not yet mark this activity is it marked and the soft
        // keyboard hidden, using the field's window token.
        ConversationUiProvider uiProvider = ConversationUiProvider.getInstance();
        if (!uiProvider.isActivityEnabled(this)) {
            uiProvider.setActivityFlag(ServiceActivationAltNo.this, true);
            InputMethodManager manager = (InputMethodManager) ServiceActivationAltNo.this.getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(msisdn.getApplicationWindowToken(), 0);
        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "onRestart Enter");
        // Same reset as in onStart and onResume. finishActivity has no effect when no child with
        // that request code is open.
        instanceStateSaved = false;
        finishActivity(firstRequestCode);
        finishActivity(secondRequestCode);
        super.onRestart();
    }

    @Override
    public void onResume() {
        DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "onResume");
        super.onResume();
        instanceStateSaved = false;
        finishActivity(firstRequestCode);
        finishActivity(secondRequestCode);
        // The check only runs when the engine is started; onCreate has already finished the
        // activity otherwise.
        if (AppUtils.targetsMarshmallowOrLater() && Engine.initMediaStack().isStarted() &&
                (!AppUtils.areAllPermissionsGranted() || !AppUtils.isAppInBatteryWhitelist())) {
            DebugLog.logWarn("SmartChat:ServiceActivationAltNo", "All permissions are not " +
                    "granted/ App is not in whitelist.");
            com.ixvolia.ello.ui.AppUtils.showPermissionRequestDozeModeScreen(this, "");
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "Enter onSaveInstanceState");
        instanceStateSaved = true;
        if (verificationDialogShowing) {
            // Dismissing the fragment before super saves the state keeps it out of the saved
            // state.
            verificationDialogFragment.dismiss();
        }
        super.onSaveInstanceState(outstate);
        DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "Exit onSaveInstanceState");
    }

    @Override
    protected void onStart() {
        DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "onStart Enter");
        instanceStateSaved = false;
        finishActivity(firstRequestCode);
        finishActivity(secondRequestCode);
        super.onStart();
        // onStart runs every time the activity becomes visible, so removing the watcher before
        // adding it keeps a single copy on the field.
        msisdn.removeTextChangedListener(msisdnTextWatcher);
        msisdn.addTextChangedListener(msisdnTextWatcher);
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered on each start and unregistered in onDestroy.
        registerReceiver(screenOffReceiver, screenFilter);
    }

    @Override
    protected void onStop() {
        DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "onStop Enter");
        super.onStop();
        DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "onStop Enter : " + verificationDialogShowing);
        // Whenever the activity stops while the verification fragment is showing, the fragment is
        // dismissed.
        if (verificationDialogShowing) {
            verificationDialogFragment.dismiss();
        }
    }

    /**
     * AsyncTask class that makes request to server
     */
    public final class ServiceActivationRequestTask extends AsyncTask {

        /**
         * Mirrors the returned code for 1105, 401, 404, 1000, 1103 and SettingNotFoundException.
         * For a forbidden response whose body was read and is not blacklisted it is 403; every
         * other outcome leaves it unchanged.
         */
        Integer resultCode;

        public ServiceActivationRequestTask(Context context) {
            DebugLog.logDebug("SmartChat:ServiceActivationAltNo", " servActnReqtask context : " + context);
            // This sets the outer dialogContext, which showProgressDialog and the background
            // checks use. startPhase2Engine passes the activity itself here.
            dialogContext = context;
        }

        @Override
        protected void onPreExecute() {
            DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "Enter ServiceActivationRequestTask onPreExecute");
            // Runs on the UI thread before doInBackground: it posts message 1 and marks the task
            // as running.
            uiHandler.sendMessage(uiHandler.obtainMessage(1));
            taskRunning = true;
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            // Runs on a worker thread. The returned Integer goes to onPostExecute unless the task
            // was cancelled.
            return runActivationRequest();
        }

        /**
         * Sends the OTP request for the alternate number and maps the outcome to a result code.
         *
         * @return result code
         */
        private Integer runActivationRequest() {

            DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "Enter ServiceActivationRequestTask doInBackground");

            Integer result;
            InternetConnectivity ictStatus;

            // The checks run in order, and the first failure decides the result: airplane mode
            // gives 1001, no usable phone 1005, no internet 1002, captive portal 1004. Only after
            // all of them pass is the request sent.
            try {

                if (ServiceActivationUtil.isAirplaneModeOn(dialogContext)) {
                    // airplane mode on
                    result = 1001;
                } else {
                    TelephonyInfo teleInfo = TelephonyInfo.getInstance(dialogContext);
                    // As on the verification screen, phone types 0 and 3 mean no usable phone; the request
                    // is not sent and the result is 1005.
                    boolean isSIM1Ready = teleInfo.getPhoneType() != 0 && teleInfo.getPhoneType() != 3;

                    if (isSIM1Ready == false) {
                        // no usable SIM
                        result = 1005;
                    } else {


                        ictStatus = ServiceActivationUtil.checkInternetConnectivity(dialogContext);

                        if (ictStatus == InternetConnectivity.ICT_FAILED) {
                            result = 1002;
                        } else if (ictStatus == (InternetConnectivity.ICT_CAPTIVE_PORTAL)) {
                            result = 1004;
                        } else {
                            // These values are read here, ahead of the request, and handed
                            // unchanged to CarrierRules on a 200 response.
                            String urlStage1 = com.ixvolia.ello.ui.AppUtils.buildPhase1Url();
                            String urlStage2 = com.ixvolia.ello.ui.AppUtils.buildPhase2Url();
                            String oprMODE = com.ixvolia.ello.ui.AppUtils.getServiceActivationOprMode();
                            String oprID = com.ixvolia.ello.ui.AppUtils.getServiceActivationOprCode();

                            // AUTO-PROVISIONING is used when the key is not set.
                            String provMode = settings.getString(ConfigKeys.PROVISIONING_MODE,
                                    "AUTO-PROVISIONING");
                            DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "urlStage1 : "
                                    + urlStage1 + " urlStage2 : " + urlStage2 + " oprMODE : "
                                    + oprMODE + " oprID : " + oprID + " provMode : " + provMode);

                            // As in startActivationActivity, the field text is combined with the
                            // spinner position and then stripped of formatting.
                            String altMsisdn = ServiceActivationUtil.formatMsisdnForAlert(
                                    msisdn.getText().toString(), countrySpinner.getSelectedItemPosition());
                            altMsisdn = ServiceActivationUtil.stripPhoneFormatting(altMsisdn);
                            boolean hideOtp = Engine.initMediaStack().getSettings().
                                    getBoolean(ConfigKeys.OTP_HIDDEN, ConfigKeys.DEFAULT_OTP_HIDDEN);

                            DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "alt_msisdn used in OTP Request is : " + altMsisdn);

                            String terminalId = ServiceActivationUtil.text;
                            String terminalSwVersion = String.valueOf(NgnAppInfo.getSdkVersion());
                            String terminalModel = NgnAppInfo.getDeviceModel();
                            DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "terminal_sw_version : " + terminalSwVersion + "terminal_model : " + terminalModel);
                            // A null response means the request failed. HttpUtil.lastException
                            // then tells which failure occurred, and statusCode stays 0 when it is
                            // null.
                            HttpResponse response = HttpUtil.sendOtpRequest(ServiceActivationAltNo.this, urlStage1, terminalId, terminalModel, terminalSwVersion, altMsisdn);
                            int statusCode = 0;
                            if (response != null) {
                                DebugLog.logInfo("SmartChat:ServiceActivationAltNo", "statusCode from network is " + response.getStatusLine().getStatusCode());
                                statusCode = response.getStatusLine().getStatusCode();
                            } else {
                                DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "statusCode 1");
                                if (HttpUtil.lastException != null) {
                                    DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "HttpUtil.exceptionType " + HttpUtil.lastException);
                                    // Key, keystore, algorithm and certificate failures all count
                                    // as 403.
                                    if (HttpUtil.lastException instanceof KeyManagementException
                                            || HttpUtil.lastException instanceof UnrecoverableKeyException
                                            || HttpUtil.lastException instanceof KeyStoreException
                                            || HttpUtil.lastException instanceof NoSuchAlgorithmException
                                            || HttpUtil.lastException instanceof CertificateException) {
                                        DebugLog.logError("SmartChat:ServiceActivationAltNo", "HttpUtil.exceptionType " + HttpUtil.lastException);
                                        statusCode = 403;
                                    } else if (HttpUtil.lastException instanceof ConnectTimeoutException || HttpUtil.lastException instanceof SocketTimeoutException) {
                                        statusCode = 408;
                                        DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "HttpUtil.exceptionType : ConnectTimeoutException");
                                    } else if (HttpUtil.lastException instanceof IOException) {
                                        // String.valueOf turns a null message into "null", so
                                        // contains never gets null. An I/O error matching neither
                                        // text is treated as a timeout.
                                        String ioMessage = String.valueOf(HttpUtil.lastException.getMessage());
                                        if (ioMessage.contains("KeyStore integrity check failed")) {
                                            DebugLog.logError("SmartChat:ServiceActivationAltNo", "KeyStore integrity check failed ");
                                            statusCode = 403;
                                        } else if (ioMessage.contains("Unable to resolve host")) {
                                            DebugLog.logError("SmartChat:ServiceActivationAltNo", "Unable to resolve host ");
                                            statusCode = 404;
                                        } else {
                                            statusCode = 408;
                                        }
                                    } else {
                                        // Any other exception type counts as 404.
                                        statusCode = 404;
                                    }
                                    // Cleared after use, so the next failed request does not read
                                    // this exception again.
                                    HttpUtil.lastException = null;
                                }
                            }
                            DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "statusCode is : " + statusCode);
                            // Example: no response plus a SocketTimeoutException gives 408. The
                            // 408 case then skips the body step because response is null, and the
                            // result is 1000.
                            switch (statusCode) {
                                case HttpStatus.SC_OK:
                                    DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "SC_OK called");
                                    // Reached only with a real response, since none of the failure
                                    // mappings produce 200. When several Set-Cookie headers are
                                    // present, the last one is kept.
                                    Header[] headers = response.getAllHeaders();
                                    for (int i = 0; i < headers.length; i++) {
                                        DebugLog.logDebug("SmartChat:ServiceActivationAltNo", headers[i].getName() + "\r\n");
                                        if (headers[i].getName().contains("Set-Cookie")) {
                                            DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "cookie received\r\n");
                                            sessionCookie = headers[i].getValue();
                                        }
                                    }
                                    resultCode = 1105;
                                    String configCountryCode = com.ixvolia.ello.ui.AppUtils.getConfigurationCountryCode();
                                    DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "configCountryCode : " + configCountryCode);

                                    // hideOtp and every other value handed to
                                    // initializeActivationInfo below were read before this call.
                                    // The two calls keep this order.
                                    AppUtils.deletePreferencesFiles();

                                    CarrierRules carrierRules = CarrierRules.getInstance();
                                    carrierRules.initializeActivationInfo(urlStage1, urlStage2, oprMODE, oprID, configCountryCode, provMode, hideOtp);
                                    result = 1105;
                                    break;

                                case HttpStatus.SC_UNAUTHORIZED:
                                    // 401 only comes from a real response. The body is consumed so
                                    // the underlying connection can be released.
                                    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {


                                        HttpEntity entity = response.getEntity();
                                        if (entity != null) {

                                            try {

                                                entity.consumeContent();

                                            } catch (IOException e) {
                                                DebugLog.logErrorWithException
                                                        ("SmartChat:ServiceActivationAltNo",
                                                        "IOException ", e);
                                            }
                                        }

                                    }
                                    resultCode = 401;
                                    result = 401;
                                    break;

                                case HttpStatus.SC_BAD_REQUEST:
                                    // 400, 503 and 500 map to their own numbers and touch neither
                                    // the body nor resultCode.
                                    result = 400;
                                    break;

                                case HttpStatus.SC_FORBIDDEN:
                                    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {

                                        HttpEntity entity = response.getEntity();
                                        if (entity != null) {
                                            try {

                                                // The body is read as text before being consumed,
                                                // then checked for the blacklist marker. For a
                                                // blacklisted device the result is 1015, and the
                                                // break leaves the switch.
                                                String retSrc = EntityUtils.toString(entity);
                                                entity.consumeContent();

                                                if (ServiceActivationUtil.isDeviceBlacklisted(retSrc)) {
                                                    // device blacklisted
                                                    result = 1015;
                                                    break;
                                                }
                                                resultCode = 403;
                                            } catch (IOException e) {
                                                DebugLog.logErrorWithException
                                                        ("SmartChat:ServiceActivationAltNo",
                                                        "IOException ", e);
                                            }
                                        }
                                        // A forbidden response whose body is missing or fails to
                                        // read still ends as 403.
                                        result = 403;
                                        break;
                                    }
                                    // a 403 derived from a connection error is handled as 404

                                case HttpStatus.SC_NOT_FOUND:
                                    // The status re-check limits the body step to a real 404
                                    // response. Codes derived from a failure arrive with no
                                    // response and go straight to result 404.
                                    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {

                                        HttpEntity entity = response.getEntity();
                                        if (entity != null) {

                                            try {

                                                entity.consumeContent();
                                            } catch (IOException e) {
                                                DebugLog.logErrorWithException
                                                        ("SmartChat:ServiceActivationAltNo",
                                                                "IOException ", e);
                                            }
                                        }
                                    }
                                    resultCode = 404;
                                    result = 404;
                                    break;

                                case HttpStatus.SC_SERVICE_UNAVAILABLE:
                                    result = 503;
                                    break;

                                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                                    result = 500;
                                    break;

                                case HttpStatus.SC_REQUEST_TIMEOUT:
                                    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT) {

                                        HttpEntity entity = response.getEntity();
                                        if (entity != null) {

                                            try {

                                                entity.consumeContent();
                                            } catch (IOException e) {
                                                DebugLog.logErrorWithException
                                                        ("SmartChat:ServiceActivationAltNo",
                                                        "IOException ", e);
                                            }
                                        }
                                    }
                                    // network unavailable
                                    resultCode = 1000;
                                    result = 1000;
                                    break;

                                case 511:
                                    // network authentication required
                                    result = 1012;
                                    break;

                                default:
                                    // Any unlisted status gives 1103, including 0 when there was
                                    // neither a response nor a recorded exception.
                                    resultCode = 1103;
                                    result = 1103;
                                    break;
                            }
                        }
                    }

                }
            } catch (Settings.SettingNotFoundException e) {
                // SettingNotFoundException is the only caught exception; it yields 1001, the same
                // code as airplane mode.
                DebugLog.logError("SmartChat:ServiceActivationAltNo", "ServiceActivationRequestTask SettingNotFoundException " + e);
                resultCode = 1001;
                return result = 1001;

            }
            return result;

        }

        @Override
        protected void onPostExecute(Object result) {
            DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "Enter onPostExecute");
            // Runs on the UI thread. The code becomes the message what for resultHandler and is
            // saved as activationResult; a cancelled task never gets here.
            Integer resultcode = (Integer) result;
            resultHandler.sendMessage(resultHandler.obtainMessage(resultcode.intValue()));
            activationResult = resultcode.intValue();
            super.onPostExecute(result);
        }
    }


    /**
     * activity must be assigned before the dialog is created, because onCreateDialog reads its
     * number field and spinner.
     */
    public final class VerificationDialogFragment extends DialogFragment {
        ServiceActivationAltNo activity;

        @Override
        public final Dialog onCreateDialog(Bundle arg0) {

            // Builds a holo light dialog around a custom two-button layout instead of the
            // builder's own buttons.
            AlertDialog.Builder builder2pos = new AlertDialog.Builder(
                    getActivity(), AlertDialog.THEME_HOLO_LIGHT);
            LayoutInflater factory = LayoutInflater.from(builder2pos.getContext());
            final View mainView = factory.inflate(R.layout.alertdialog_with_buttons_2, null,
                    false);
            // The same alert-formatted number as in showNumberConfirmationDialog, used in both
            // texts below.
            String number = ServiceActivationUtil.formatMsisdnForAlert(
                    activity.msisdn.getText().toString(), activity.countrySpinner.getSelectedItemPosition());
            DebugLog.logDebug("SmartChat:PhoneNumberVerificationDialogFragment",
                    "showPhoneNumberVerificationDialog number : " + number);
            TextView btn_2pos_confirm = (TextView) mainView.findViewById(
                    R.id.btn_2pos_confirm);
            btn_2pos_confirm.setText(getString(R.string.verificationCopy, number,
                    getString(R.string.systemProductName)));
            TextView tvMsg1 = (TextView) mainView.findViewById(R.id.dialog_msg1);
            tvMsg1.setText(getString(R.string.serviceactivationalt_verificationmsg,
                    number));

            Button btn_dialog_2pos_ok = (Button) mainView.findViewById(R.id.btn_2pos_sussesfull_ok);
            mainView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            // The confirm and edit buttons go to FragmentApproveClickListener and
            // FragmentCancelClickListener, both bound to this fragment.
            btn_dialog_2pos_ok.setOnClickListener(new FragmentApproveClickListener(this));
            Button btn_dialog_2pos_edit = (Button) mainView.findViewById(R.id.btn_2pos_cancel);
            btn_dialog_2pos_edit.setOnClickListener(new FragmentCancelClickListener(this));
            builder2pos.setView(mainView);
            // The dialog is also stored in activity.noServiceDialog, the field handleActivation2
            // uses for its retry dialog, so that field holds whichever dialog was built last.
            activity.noServiceDialog = builder2pos.create();

            return activity.noServiceDialog;
        }

    }

}
