/*
 * A transparent activity that shows one dialog, chosen by boolean extras in the launching intent:
 * an MMI alert, a USSD progress spinner, a SIM chooser for calling a number, an emergency-call
 * redirect prompt, or a reminder to move the messaging icons. In the USSD flow, onCreate registers
 * a receiver for progress-dismiss and USSD-response broadcasts and queues a show-progress message
 * to the handler. Response XML is then parsed in handleUSSDResponse, which shows either a closing
 * message or an input dialog for the next USSD step. The methods share the current dialog, the
 * progress dialog, the phone number and the session id through instance fields. onDestroy
 * unregisters the receiver and dismisses the current dialog, and onPause finishes the activity on
 * single-SIM devices.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.ixvolia.ello.ui.tutorial.IntentHelper;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ngn.config.ussd.ResponseType;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ussd.UssdResponse;
import com.selnevan.ello.ussd.UssdXmlHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Hosts the dialogs and keeps the USSD session state that static helpers and listener classes
 * change through a passed-in instance; the activity itself sets no content view.
 */
public class SCTransparentActivity extends Activity {

    /**
     * Set by displayUSSDProgressBar and set back to null by dismissUSSDProgressbar once it has
     * been dismissed.
     */
    ProgressDialog progressDialog;
    /**
     * The dialog currently on screen; every branch that shows an AlertDialog overwrites it, and
     * onDestroy dismisses whatever it holds.
     */
    AlertDialog dialog;

    private boolean receiverRegistered = false;

    String lastMessage = null;
    /**
     * Static, so every instance of the activity shares the same expiry broadcast.
     */
    static Intent ussdExpiryIntent = new Intent("com.selnevan.ello.ALARM_USSD_EXPIRY_TIMER");
    /**
     * Built once when the class loads, with the application context, request code 0 and no flags;
     * because it is one shared instance, cancelling it in displayUSSDProgressBar clears an alarm
     * set by an earlier instance.
     */
    static final PendingIntent ussdExpiryPendingIntent = PendingIntent.getBroadcast(
            NgnAppInfo.getContext(), 0, ussdExpiryIntent, 0);

    /**
     * What codes for messages posted to the handler: show progress, dismiss the dialog, finish.
     */
    private final int msgShowProgress = 1;
    private final int msgDismissDialog = 2;
    private final int msgFinish = 3;
    /**
     * Compared by string equality with the error code parsed from a Success response: "1" and "2"
     * show one message resource, "3" shows another, and any other code shows nothing.
     */
    String errorCodeOne = "1";
    String errorCodeTwo = "2";
    String errorCodeThree = "3";
    private final short notFoundCode = 404;

    /**
     * Read from the intent in the USSD progress branch, defaulting to 0, which hangUpUSSDCall
     * treats as no session.
     */
    long ussdSessionId;
    /**
     * Only the USSD progress branch sets this field; the SIM selection branch uses a local
     * variable of the same name. A 404 failure uses it to retry over the cellular network.
     */
    String phoneNumber = null;

    /**
     * Null until an Intermediate response has built its input dialog.
     */
    EditText ussdInputField;
    Button ussdSubmitButton;
    private static final String[] modelNames = {"EVA-L19"};
    private Intent intent = null;


    /**
     * Created once per instance, so each Intermediate dialog reuses the same send and cancel
     * listeners.
     */
    OnClickListener okClickListener = new UssdSendClickListener(
            this);

    OnClickListener cancelClickListener = new CancelSendClickListener(
            this);

    /**
     * Dialog show, dismiss and finish requests go through this handler as queued messages rather
     * than as direct calls.
     */
    final Handler handler = new UssdProgressHandler(this);

    /**
     * Registered in onCreate for every mode, not only the USSD ones, and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver ussdReceiver = new UssdEventReceiver(
            this);

    /**
     * Nothing is done when the id is 0 or when no session with that id is found.
     */
    static void hangUpUSSDCall(long sessionId) {
        DebugLog.logDebug("SmartChat:SCTransparentActivity", "Enter hangUpUSSDCall");
        if (sessionId != 0L) {
            AvSession session = AvSession.getSessionById(sessionId);
            if (session != null) {
                session.hangup();
            }
        }
    }

    /**
     * Parses the response XML into a UssdResponse when the string is non-empty, then picks a
     * dialog from the result type. A null resultType shows nothing. An empty or null responseXml
     * still reaches the switch, with a null response, so Success, Intermediate and Failure fall
     * back to the message resource 2131559079. Parser and I/O errors propagate to the caller.
     */
    static void handleUSSDResponse(SCTransparentActivity activity, String responseXml,
            ResponseType resultType, short ussdCode)
            throws IOException, ParserConfigurationException, SAXException {
        UssdResponse ussdResponse;
        if (responseXml != null && !responseXml.isEmpty()) {
            // Leading and trailing whitespace is trimmed before parsing; the bytes use the
            // platform default charset.
            InputStream inputStream = new ByteArrayInputStream(responseXml.trim().getBytes());
            DebugLog.logInfo("SmartChat:XmlParser", "Enter parseUSSDResponseXml");
            // UssdXmlHandler matches local names, which only a namespace-aware parser reports.
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
            // external entities are never loaded
            xmlReader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            UssdXmlHandler responseParser = new UssdXmlHandler();
            xmlReader.setContentHandler(responseParser);
            // The parse runs synchronously on the calling thread, and the handler fills in the
            // response object as elements are read.
            xmlReader.parse(new InputSource(inputStream));
            inputStream.close();
            ussdResponse = responseParser.getResponse();
            DebugLog.logDebug("SmartChat:SCTransparentActivity",
                    "ussdresponse.getMessage() : " + ussdResponse.getMessage());
            DebugLog.logDebug("SmartChat:SCTransparentActivity",
                    "ussdresponse.getErrorCode() : " + ussdResponse.getErrorCode());
        } else {
            ussdResponse = null;
        }
        // A null result type leaves any dialog already on screen unchanged.
        if (resultType != null) {
            switch (resultType) {
                case Success:
                    DebugLog.logDebug("SmartChat:SCTransparentActivity", "handleUSSDResponse Case Success");
                    // A message text takes precedence over an error code: it is shown as is, and
                    // no error-code check runs.
                    if (ussdResponse != null && ussdResponse.getMessage() != null) {
                        activity.displayUssdByeResponseDialog(ussdResponse.getMessage());
                        break;
                    }
                    // With no message, the error code picks the resource: for example "3" gives
                    // 2131559080, "1" or "2" gives 2131559079, and "5" falls through to the break
                    // with no dialog shown.
                    if (ussdResponse != null && ussdResponse.getErrorCode() != null) {
                        if (!ussdResponse.getErrorCode().equals(activity.errorCodeOne)
                                && !ussdResponse.getErrorCode().equals(activity.errorCodeTwo)) {
                            if (ussdResponse.getErrorCode().equals(activity.errorCodeThree)) {
                                activity.displayUssdByeResponseDialog(activity.getString(2131559080));
                            }
                            break;
                        }
                        activity.displayUssdByeResponseDialog(activity.getString(2131559079));
                        break;
                    }
                    // Reached when the response is null or has neither a message nor an error
                    // code.
                    activity.displayUssdByeResponseDialog(activity.getString(2131559079));
                    break;
                case Intermediate:
                    DebugLog.logDebug("SmartChat:SCTransparentActivity", "handleUSSDResponse Case Intermediate");
                    // An Intermediate response expects the user to reply, so it builds an input
                    // dialog rather than a closing message.
                    if (ussdResponse != null && ussdResponse.getMessage() != null) {
                        String ussdInfo = ussdResponse.getMessage();
                        DebugLog.logDebug("SmartChat:SCTransparentActivity", "Enter displayUssdInfoPopUpDialog");
                        // The dismiss request is queued, so it is handled after this method
                        // returns and after the new dialog has been assigned.
                        activity.handler.sendMessage(activity.handler.obtainMessage(activity.msgDismissDialog));
                        DebugLog.logDebug("SmartChat:DialogFactory", "Enter getDialogWithTwoButtonsTextViewandEditbox");
                        LayoutInflater inflater = (LayoutInflater) activity
                                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                        // The inflated layout supplies the message view, the text field and the
                        // two buttons; the send button carries the shared send listener.
                        View ussdInfoDialogView = inflater.inflate(2130968628, null);
                        TextView ussdInfoView = (TextView) ussdInfoDialogView.findViewById(2131493128);
                        Button sendButton = (Button) ussdInfoDialogView.findViewById(2131493130);
                        sendButton.setText(2131559031);
                        sendButton.setOnClickListener(activity.okClickListener);
                        Button cancelButton = (Button) ussdInfoDialogView.findViewById(2131493131);
                        cancelButton.setText(2131559551);
                        cancelButton.setOnClickListener(activity.cancelClickListener);
                        ussdInfoView.setText(ussdInfo);
                        Builder builder = new Builder(activity);
                        builder.setView(ussdInfoDialogView);
                        AlertDialog ussdInfoDialog = builder.create();
                        DebugLog.logDebug("SmartChat:DialogFactory", "Exit getDialogWithTwoButtonsTextViewandEditbox");
                        activity.dialog = ussdInfoDialog;
                        // The no-title feature is requested before show, because window features
                        // must be set before the dialog installs its content.
                        activity.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                        activity.dialog.show();
                        activity.dialog.setOnKeyListener(new DismissKeyListener(activity));
                        // The input field and submit button are looked up only after show, so the
                        // dialog's views exist; the submit button is the same view as sendButton.
                        activity.ussdInputField = (EditText) activity.dialog.findViewById(2131493129);
                        activity.ussdInputField.addTextChangedListener(new UssdInputWatcher(activity));
                        activity.ussdSubmitButton = (Button) activity.dialog.findViewById(2131493130);
                        break;
                    }
                    // An Intermediate result without a message text cannot prompt the user, so it
                    // falls back to the closing message.
                    activity.displayUssdByeResponseDialog(activity.getString(2131559079));
                    break;
                case Failure:
                    DebugLog.logDebug("SmartChat:SCTransparentActivity",
                            "handleUSSDResponse Case Failure mUssdCode: " + (int) ussdCode);
                    // Codes 300 through 699, and 903, are treated as error responses. For example
                    // 404 takes the cellular retry path, 486 shows 2131559079, and 200 skips this
                    // block but still reaches the same 2131559079 call below.
                    if (ussdCode > 299 && ussdCode <= 699 || ussdCode == 903) {
                        if (ussdCode == 404) {
                            DebugLog.logDebug("SmartChat:SCTransparentActivity",
                                    "Handle 404 not found response to Invite.Retry USSD command over cellular");
                            activity.handler.sendMessage(activity.handler.obtainMessage(activity.msgDismissDialog));
                            // With no stored phone number the 404 path shows nothing; the progress
                            // dismissal has already been queued.
                            if (activity.phoneNumber != null && !activity.phoneNumber.isEmpty()) {
                                activity.handler.sendMessage(activity.handler.obtainMessage(activity.msgFinish));
                                if (activity.dialog != null) {
                                    activity.dialog.dismiss();
                                }
                                // The dialog is dismissed before the call is handed to the
                                // cellular route, and the activity then finishes directly as well
                                // as through the queued finish message.
                                com.ixvolia.ello.ui.AppUtils.routeOverCellularNetwork(activity.phoneNumber, true);
                                activity.finish();
                            }
                            break;
                        }
                        activity.displayUssdByeResponseDialog(activity.getString(2131559079));
                        break;
                    }
                    activity.displayUssdByeResponseDialog(activity.getString(2131559079));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows a one-button message dialog that ends the USSD exchange and stores it as the current
     * dialog, replacing whatever dialog was there before.
     */
    final void displayUssdByeResponseDialog(String ussdByeResponse) {
        DebugLog.logDebug("SmartChat:SCTransparentActivity",
                "enter displayUssdByeResponseDialog ussdByeResponse: " + ussdByeResponse);
        // Queued before the new dialog is built, so the handler's dismissal runs only after this
        // method has returned.
        handler.sendMessage(handler.obtainMessage(msgDismissDialog));
        dialog = (AlertDialog) DialogFactory.getDialogWithPositiveButtonAndMessage(
                this, ussdByeResponse,
                new DismissSendClickListener(
                        this), 0, 0);
        // The key listener handles the back key on the closing dialog, in the same way the
        // progress dialog has its own key listener.
        dialog.setOnKeyListener(new BackDismissKeyListener(
                this));
        dialog.show();
    }

    /**
     * Shows a non-cancelable spinner and arms an alarm that broadcasts the USSD expiry action if
     * no response arrives in time.
     */
    static void displayUSSDProgressBar(SCTransparentActivity activity) {
        DebugLog.logDebug("SmartChat:SCTransparentActivity", "Enter displayUSSDProgressBar");
        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setOnKeyListener(new UssdBackKeyListener(activity));
        activity.progressDialog.setMessage(activity.getString(2131559078));
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        activity.progressDialog.setIndeterminate(true);
        // Because the spinner is not cancelable, back presses reach only the key listener set
        // above.
        activity.progressDialog.setCancelable(false);
        activity.progressDialog.show();
        // the expiry broadcast fires after the configured USSD timeout times 2000 ms
        int expiryDelay = Engine.initMediaStack().getConfigurationService()
                .getInt(ConfigKeys.USSD_RESPONSE_TIMEOUT, 100) * 2000;
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Any earlier expiry alarm is cancelled first, so only one can be pending. For example, a
        // configured timeout of 30 gives 30 × 2000 = 60000 ms, and the default of 100 gives 200000
        // ms.
        alarmManager.cancel(ussdExpiryPendingIntent);
        // ELAPSED_REALTIME counts time spent asleep but does not wake the device, so the alarm may
        // be delivered late.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + expiryDelay,
                ussdExpiryPendingIntent);
    }

    /**
     * Dismissing only when the spinner is showing makes repeated calls harmless; the field stays
     * set if the dialog exists but is hidden.
     */
    static void dismissUSSDProgressbar(SCTransparentActivity activity) {
        DebugLog.logDebug("SmartChat:SCTransparentActivity", "Enter dismissUSSDProgressbar");
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }

    /**
     * Registers the USSD receiver, then picks one dialog mode from the intent extras; the modes
     * are checked in a fixed order and only the first flag set is used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selnevan.ello.DISMISS_USSD_PROGRESS");
        intentFilter.addAction("com.selnevan.ello.USSD_RESPONSE");
        // The flag records the registration so that onDestroy unregisters only what was
        // registered.
        registerReceiver(ussdReceiver, intentFilter);
        receiverRegistered = true;
        DebugLog.logDebug("SmartChat:SCTransparentActivity", "onCreate ");

        intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Missing boolean extras read as false, so an intent without extras or flags shows
                // no dialog and only colors the status bar.
                boolean isMMIAlertMsg = bundle.getBoolean("is_mmi_alert_msg");
                boolean isSIMSelectionMsg = bundle.getBoolean("simSelection");
                boolean showEmergencyCallRedirect = bundle.getBoolean("emergencyCallRedirect");
                boolean isShowReminderToMoveMessagingAppIcons = bundle.getBoolean("showReminderToMoveMessagingAppIcons");
                DebugLog.logDebug("SmartChat:SCTransparentActivity", "isShowReminderToMoveMessagingAppIcons : " + isShowReminderToMoveMessagingAppIcons);
                DebugLog.logDebug("SmartChat:SCTransparentActivity", "isSIMSelectionMsg : " + isSIMSelectionMsg);
                DebugLog.logDebug("SmartChat:SCTransparentActivity", "isMMIAlertMsg : " + isMMIAlertMsg);
                boolean isUSSDProgressDialog = bundle.getBoolean("is_ussd_progress_dialog");
                DebugLog.logDebug("SmartChat:SCTransparentActivity", "isUSSDProgressDialog : " + isUSSDProgressDialog);
                // In this branch "mmi_msg" holds a message resource id as an int, while in the
                // USSD branch the same key holds a phone number string.
                if (isMMIAlertMsg) {
                    setTheme(R.style.Theme_TranslucentWithStatusBar);
                    int mmiMsg = bundle.getInt("mmi_msg");
                    dialog = (AlertDialog) DialogFactory
                            .getDialogWithPositiveButton(
                                    this, mmiMsg, new ActivityDismissClickListener(this), R.string.warning, 0, R.string.hide);
                    dialog.show();

                } else if (isUSSDProgressDialog) {
                    setTheme(R.style.Theme_TranslucentWithStatusBar);

                    // The number is stored only when the extra is present, leaving the field null
                    // otherwise; a null field disables the 404 retry.
                    if (bundle.getString("mmi_msg") != null) {
                        phoneNumber = bundle
                                .getString("mmi_msg");
                        DebugLog.logDebug("SmartChat:SCTransparentActivity", "mPhoneNumber : " + phoneNumber);
                    }
                    ussdSessionId = bundle.getLong(
                            "com.selnevan.ello.ussd_sessionid", 0);
                    // The spinner is shown through the handler rather than directly.
                    handler.sendMessage(handler.obtainMessage(msgShowProgress));
                } else if (isSIMSelectionMsg) {
                    setTheme(R.style.Theme_TranslucentWithoutStatusBar2);
                    // This local variable shadows the field, so the field stays null in SIM
                    // selection mode.
                    String phoneNumber = bundle.getString("contact_number");
                    DebugLog.logDebug("SmartChat:SCTransparentActivity", "phoneNumber : " + phoneNumber);
                    final OnClickListener sim1ClickListener = new Sim1ClickListener(
                            this,
                            phoneNumber);
                    final OnClickListener sim2ClickListener = new Sim2ClickListener(
                            this,
                            phoneNumber);
                    Context mContext = this;
                    DebugLog.logDebug("SmartChat:DialogFactory", "Enter getDialogWithSIMSelection");
                    Bitmap photo = null;
                    // The contact lookup supplies the photo and display name; without a match, the
                    // number itself is shown and the default avatar is used.
                    NgnContact contact = Engine.initMediaStack().getContactService().findContact(phoneNumber);
                    LayoutInflater inflater = (LayoutInflater) mContext
                            .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    View simSelectionDialog = inflater.inflate(
                            R.layout.sim_selection_dialog, null);
                    LinearLayout sim1Layout, sim2Layout;
                    ImageView photoImage = (ImageView) simSelectionDialog
                            .findViewById(R.id.photo_image);
                    TextView contactNameView = (TextView) simSelectionDialog
                            .findViewById(R.id.contact_number_text_view);
                    sim1Layout = (LinearLayout) simSelectionDialog
                            .findViewById(R.id.sim1_layout);
                    sim1Layout
                            .setOnClickListener(sim1ClickListener);

                    sim2Layout = (LinearLayout) simSelectionDialog
                            .findViewById(R.id.sim2_layout);
                    sim2Layout
                            .setOnClickListener(sim2ClickListener);

                    TextView mSim1OperatorView = (TextView) simSelectionDialog
                            .findViewById(R.id.sim1_operator);

                    TextView mSimSingalTitleView = (TextView) simSelectionDialog.findViewById(R.id.sim_singal_title);

                    TextView mSim2OperatorView = (TextView) simSelectionDialog
                            .findViewById(R.id.sim2_operator);
                    TelephonyInfo telephonyInfo = TelephonyInfo
                            .getInstance(SmartChatApplication.getContext());
                    String mSim1OperatorName = telephonyInfo.getSimOperatorName(0);
                    String mSim2OperatorName = telephonyInfo.getSimOperatorName(1);
                    DebugLog.logDebug("SmartChat:DialogFactory",
                            "Enter getDialogWithSIMSelection mSim1OperatorName: "
                                    + mSim1OperatorName + " mSim2OperatorName ==>"
                                    + mSim2OperatorName);
                    // Operator names are shown with their first letter in upper case, so "acme"
                    // becomes "Acme"; a null or empty name hides its view, which also guards the
                    // substring call.
                    if (!TextUtils.isEmpty(mSim1OperatorName)) {
                        mSim1OperatorView.setText(mSim1OperatorName.substring(0, 1).toUpperCase()
                                + mSim1OperatorName.substring(1));
                    } else {
                        mSim1OperatorView.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(mSim2OperatorName)) {
                        mSim2OperatorView.setText(mSim2OperatorName.substring(0, 1).toUpperCase()
                                + mSim2OperatorName.substring(1));
                    } else {
                        mSim2OperatorView.setVisibility(View.GONE);
                    }
                    // A static feature flag decides whether the signal title is shown.
                    if (FeatureFlags.simSignalEnabled) {
                        mSimSingalTitleView.setVisibility(View.VISIBLE);
                    } else {
                        mSimSingalTitleView.setVisibility(View.GONE);
                    }

                    String contactName = phoneNumber;
                    if (contact != null) {
                        photo = contact.getPhoto();
                        contactName = contact.getDisplayNameByOrder();
                    }

                    contactNameView.setText(contactName);
                    if (photo != null) {
                        photoImage.setImageBitmap(photo);
                    } else {
                        photoImage.setBackgroundResource(R.drawable.avatar_default_large);
                    }
                    Builder builder = new Builder(mContext);
                    builder.setView(simSelectionDialog);
                    AlertDialog dialog = builder.create();
                    DebugLog.logDebug("SmartChat:DialogFactory", "Exit getDialogWithSIMSelection");

                    // Stored in the field so onDestroy dismisses it; the cancel listener is
                    // attached after show.
                    this.dialog = dialog;
                    this.dialog.show();
                    dialog.setOnCancelListener(new ActivityCancelListener(
                            this));


                } else if (showEmergencyCallRedirect) {
                    // This branch keeps the current theme, and its dialog is held only in a local
                    // variable, so onDestroy does not dismiss it.
                    String number = bundle.getString("contact_number");
                    Context context = this;
                    final Dialog dialog;


                    dialog = new Dialog(context);

                    DebugLog.logInfo("SmartChat:SCTransparentActivity", "showPopUPForEmergencyRedirect "
                            + " and Number is " + number);
                    // The no-title feature must be requested before setContentView, or the dialog
                    // throws.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.alert_msg_for_vodafone_calls);
                    TextView bViewToSet = (TextView) dialog.findViewById(R.id.vodafone_emergency_call_header);
                    bViewToSet.setText(getResources().getString(R.string.emergency_banner_service_header));
                    TextView bodyTextView = (TextView) dialog.findViewById(R.id.bodytext);
                    bodyTextView.setText(getResources().getString(R.string.emergency_banner_service_body));
                    Button okButton = (Button) dialog.findViewById(R.id.dialog_ok);
                    okButton.setText(getResources().getString(R.string.action_ok));


                    Button cancelButton = (Button) dialog.findViewById(R.id.dialog_cancel);
                    cancelButton.setText(getResources().getString(R.string.not_now));


                    // Both listeners receive the dialog so they can dismiss it; the confirm
                    // listener also gets the number.
                    OnClickListener okOnClickListener = new ConfirmClickListener(this, dialog, number);
                    OnClickListener cancelOnClickListener = new DialogDismissClickListener(this, dialog);

                    // set the click listener
                    okButton.setOnClickListener(okOnClickListener);
                    cancelButton.setOnClickListener(cancelOnClickListener);
                    dialog.show();

                } else if (isShowReminderToMoveMessagingAppIcons) {
                    // Builds the reminder dialog from a layout and fills in the title, the message
                    // and a single OK button.
                    setTheme(R.style.Theme_TranslucentWithParticularStatusBar);

                    OnClickListener okClickListener = new DismissFinishClickListener(this);
                    DebugLog.logDebug("SmartChat:DialogFactory", "Enter ShowReminderToMoveMessagingAppIcons");

                    LayoutInflater inflater = (LayoutInflater) this
                            .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    View messagingReminderDialogView = inflater.inflate(
                            R.layout.dialog_messaging_icons_reminder, null);


                    TextView dialogTitle = (TextView) messagingReminderDialogView.findViewById(R.id.dialog_title);
                    dialogTitle.setText(getResources().getString(R.string.reminder));
                    dialogTitle.setGravity(Gravity.LEFT);
                    TextView dialogMessage = (TextView) messagingReminderDialogView.findViewById(R.id.dialog_message);
                    dialogMessage.setText(getResources().getString(R.string.move_messaging_icons_contents));
                    dialogMessage.setGravity(Gravity.LEFT);

                    AppCompatButton okButton = (AppCompatButton) messagingReminderDialogView.findViewById(R.id.button_ok);
                    okButton.setText(getResources().getString(R.string.action_ok));
                    okButton.setOnClickListener(okClickListener);


                    PackageManager packageManager = this.getPackageManager();
                    ActivityInfo dialerActivityInfo = IntentHelper.getDialerActivityInfo();
                    ImageView ivBand = (ImageView) messagingReminderDialogView.findViewById(R.id.icon_logo_phone);
                    // The icons of the default dialer and SMS activities are shown when they can
                    // be resolved; otherwise the layout's own images stay.
                    if (dialerActivityInfo != null) {
                        ivBand.setImageDrawable(dialerActivityInfo.loadIcon(packageManager));
                    }

                    ActivityInfo defaultSmsActivityInfo = IntentHelper.getDefaultSmsActivityInfo();
                    ImageView messageBand = (ImageView) messagingReminderDialogView.findViewById(R.id.icon_logo_message);
                    if (defaultSmsActivityInfo != null) {
                        messageBand.setImageDrawable(defaultSmsActivityInfo.loadIcon(packageManager));
                    }


                    Builder builder = new Builder(this);
                    builder.setView(messagingReminderDialogView);
                    AlertDialog dialog = builder.create();

                    DebugLog.logDebug("SmartChat:DialogFactory", "Exit ShowReminderToMoveMessagingAppIcons");

                    this.dialog = dialog;
                    this.dialog.show();
                    // Cancelling the reminder, as well as pressing OK, goes to a listener that is
                    // given the activity.
                    dialog.setOnCancelListener(new CancelFinishListener(this));

                }
            }
        }
        // Runs in every mode, including when no extras were passed.
        com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(R.color.red_400));
    }

    /**
     * Unregisters the receiver and dismisses the stored dialog, so it is not left attached to a
     * destroyed window.
     */
    @Override
    protected void onDestroy() {
        DebugLog.logDebug("SmartChat:SCTransparentActivity", "onDestroy()");
        super.onDestroy();
        // The flag prevents a second unregister, which would throw for a receiver that is no
        // longer registered.
        if (receiverRegistered) {
            unregisterReceiver(ussdReceiver);
            receiverRegistered = false;
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.logDebug("SmartChat:SCTransparentActivity", "onPause()");
        // On single-SIM devices, leaving the activity ends it: the dialog is dismissed and the
        // activity finishes, both through queued messages and directly. On dual-SIM devices it
        // stays open in the background.
        if (!AppUtils.hasDualSim()) {
            handler.sendMessage(handler.obtainMessage(msgDismissDialog));
            handler.sendMessage(handler.obtainMessage(msgFinish));
            if (dialog != null) {
                dialog.dismiss();
            }
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
