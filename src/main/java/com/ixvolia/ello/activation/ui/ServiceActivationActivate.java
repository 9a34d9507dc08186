/*
 * Runs the second activation screen, where a one-time code is typed by the user or taken from an
 * incoming MT SMS and sent with the cookie from the launching intent to the stage-two activation
 * URL. onCreate posts messages 5 and 1109 (the latter 30 seconds later) to timerHandler, and
 * onNewIntent reads SMS PDUs only while mtSmsTimerActive is set. ServiceActivationResponseTask
 * turns the HTTP status, or the exception HttpUtil recorded, into an internal code from 1001 to
 * 1012. On success it saves the parsed configuration, and it posts the code to timerHandler while
 * uiHandler gets 1 before the request and 2 after it. A broadcast with the finish action reaches
 * finishReceiver, and the static helpers start the neighbouring activation screens.
 */
package com.ixvolia.ello.activation.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.telephony.SmsMessage;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.ConversationUiProvider;
import com.ixvolia.ello.ui.EditTextBackEvent;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.UiHelper;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.activation.ConfigXmlParser;
import com.selnevan.ello.activation.ConfigurationDetails;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

public class ServiceActivationActivate extends Activity
{
  /**
   * Read on the background thread by performActivation and written on the main thread by
   * onNewIntent when an SMS code arrives.
   */
  EditTextBackEvent codeInput;
  AlertDialog progressDialog;
  AlertDialog retryDialog;
  ProgressBar progressBar;

  /**
   * Taken from the "cookie" intent extra in onCreate and left null when that extra is absent;
   * passed unchanged to sendConfigurationRequest.
   */
  private String cookie;
  /**
   * Set on a 200 response, either from the private user identity or from the telephony subscriber
   * id; a null value makes the attempt fail with 1010.
   */
  private String imsi;

  /**
   * Derived again on every request attempt and copied into configDetails.userID.
   */
  private String subscriberKey;
  private ConfigurationDetails configDetails;
  /**
   * Result of validateActivationParams; only 0 counts as valid.
   */
  int activationErrCode;
  private Button submitButton;
  /**
   * True from onSaveInstanceState until the next onCreate, onStart, onRestart or onResume resets
   * it.
   */
  boolean stateSaved = false;
  /**
   * layout mode
   */
  private final int layoutSmall = 1;
  private final int layoutLarge = 2;
  /**
   * Picked in onCreate from the display width, together with the matching content view.
   */
  private int layoutMode = layoutSmall;
  /**
   * Set through markRetryDialogShown; onStop dismisses retryDialog only while this is true and
   * then clears it.
   */
  boolean retryDialogShown = false;
  /**
   * Static, so it is shared by every instance and loaded once, lazily, in onNewIntent; its phone
   * number sets the length limit for SMS bodies.
   */
  private static CarrierRules carrierRules = null;
  /**
   * Fetched once when the activity is constructed; onPostExecute uses it to clear the
   * token-expired flag after a successful activation.
   */
  private final NgnSettings preferences = Engine.initMediaStack().getSettings();

  private static final String TAG = "SmartChat:ServiceActivationActivate";
  /**
   * Registered in onCreate for the finish action, so sendFinishBroadcast from anywhere ends this
   * screen.
   */
  private final BroadcastReceiver finishReceiver = new ActivateFinishActivityReceiver(this);
  /**
   * Keeps onDestroy from unregistering a receiver that an early-finished onCreate never
   * registered, since Android throws IllegalArgumentException in that case.
   */
  private boolean receiverRegistered = false;

  // Broadcast to finish activity.
  private static final String INTENT_FINISH_SERVICE_ACTIVATION_ACTIVATE =
      "com.selnevan.ello." + "INTENT_FINISH_SERVICE_ACTIVATION_ACTIVATE";

  /**
   * Bound to the main looper so the task can post dialog updates from any thread: 1 is posted from
   * onPreExecute, 2 from onPostExecute.
   */
  final Handler uiHandler = new ActivateProgressDialogHandler(this, Looper.getMainLooper());

  // Handler for the MT SMS timer and the activation events
  public Handler timerHandler = new ServiceActivationEventHandler(this);

  /**
   * Static flag, set in onCreate and cleared by cancelMtSmsTimer; onNewIntent ignores incoming SMS
   * intents while it is false.
   */
  public static boolean mtSmsTimerActive = false;

  /**
   * Logs every response header and then parses the entity stream as XML; the stream can be read
   * only once, so this is called once per response and the caller shuts the connection down
   * afterwards.
   */
  static ConfigurationDetails parseConfigResponse(HttpResponse httpResponse)
      throws IOException, ParserConfigurationException, SAXException
  {
    InputStream content = httpResponse.getEntity().getContent();
    for (Header header : httpResponse.getAllHeaders()) {
      DebugLog.logDebug(TAG, "header name : " + header.getName());
      DebugLog.logDebug(TAG, "header value : "
          + header.getValue());
    }
    return ConfigXmlParser.parseConfiguration(content);
  }

  /**
   * Any instance whose finishReceiver is registered receives this broadcast; the return value is
   * true in every case.
   */
  public static boolean sendFinishBroadcast(Context context)
  {
    DebugLog.logInfo(TAG, "Enter done");
    Intent intent = new Intent(INTENT_FINISH_SERVICE_ACTIVATION_ACTIVATE);
    context.sendBroadcast(intent);
    return true;
  }

  /**
   * Sets KEY_ACTIVATION_PERSISTED to true in the engine settings.
   */
  static void updatePersistence()
  {
    DebugLog.logDebug(TAG, "updatePersistence");
    Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.KEY_ACTIVATION_PERSISTED, true);
  }

  /**
   * The timer is cancelled first, which clears mtSmsTimerActive so that SMS arriving during the
   * request are ignored and removes the pending 5 and 1109 messages. The keyboard is then hidden
   * and a fresh task is started, because an AsyncTask instance can be executed only once.
   */
  static void onActivationButtonClick(ServiceActivationActivate activity)
  {
    DebugLog.logInfo(TAG, "Enter onActivationButtonClick");
    mtSmsTimerActive = false;
    activity.cancelMtSmsTimer();
    NgnAppInfo.getContext();
    ConversationUiProvider.getInstance().setActivityOption(activity, true);
    InputMethodManager imm =
        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(activity.codeInput.getApplicationWindowToken(), 0);
    activity.new ServiceActivationResponseTask().execute(new Void[0]);
  }

  /**
   * Removes only messages still waiting in the queue, so a 5 or 1109 message that is already being
   * handled is not stopped.
   */
  final void cancelMtSmsTimer()
  {
    DebugLog.logInfo(TAG, "Enter cancelMTSmsTimer");
    mtSmsTimerActive = false;
    timerHandler.removeMessages(5);
    timerHandler.removeMessages(1109);
  }

  /**
   * Delegates to ServiceActivationStart so that the first activation screen finishes as well.
   */
  static void clearTask(Context context)
  {
    DebugLog.logInfo(TAG, "Enter clearTask");
    ServiceActivationStart.broadcastFinish(context);
  }

  /**
   * A missing activity is logged and swallowed, so callers continue normally.
   */
  static void startWelcomeScreen(Context context)
  {
    try {
      context.startActivity(new Intent(context, ServiceActivationWelcomeScreen.class));
    } catch (ActivityNotFoundException e) {
      DebugLog.logError(TAG, "startDialerActivity: " + e);
    }
  }

  /**
   * Finish broadcasts for this screen and for the number-verification screen go out before the
   * next screen starts. A fresh number-verification instance started afterwards is not registered
   * in time to receive them.
   */
  static void proceedToNextScreen(Context context)
  {
    // Finish the activation screens, then open the next one
    Intent messagingIntent;
    try {
      ServiceActivationActivate.sendFinishBroadcast(context);
      ServiceActivationNumberVerification.broadcastFinish(context);
      // When IS_ALTERNATE_NUMBER_ENABLED is true the alternate-number screen opens; otherwise
      // number verification opens.
      boolean isAltNoEnabledFeature =
          Engine.initMediaStack().getSettings()
              .getBoolean("IS_ALTERNATE_NUMBER_ENABLED", ConfigKeys.DEFAULT_ALTERNATE_NUMBER_ENABLED);
      if (isAltNoEnabledFeature)
      {
        messagingIntent = new Intent(context, ServiceActivationAltNo.class);
      } else {
        messagingIntent = new Intent(context, ServiceActivationNumberVerification.class);
      }
      context.startActivity(messagingIntent);
    } catch (ActivityNotFoundException e) {
      DebugLog.logError(TAG, "startServiceActiviateStart: " + e);
    }
  }

  /**
   * Replaces the progress bar with the retry button and shows a centred message, which is wired to
   * StartActivationClickListener in onCreate.
   */
  static void displayRetry(ServiceActivationActivate activity)
  {
    DebugLog.logInfo(TAG, "Enter displayRetry");
    ((Button) activity.findViewById(R.id.serviceActivationActivateRetryButton)).setVisibility(View.VISIBLE);
    ((ProgressBar) activity.findViewById(R.id.ServiceActivationActivateProgessDialog)).setVisibility(View.GONE);
    TextView messageText = (TextView) activity.findViewById(R.id.serviceActivationActivateAccessMessageText);
    messageText.setGravity(Gravity.CENTER);
    messageText.setText(2131558869);
  }

  /**
   * Returns true in every case.
   */
  static boolean markRetryDialogShown(ServiceActivationActivate activity)
  {
    activity.retryDialogShown = true;
    return true;
  }

  /**
   * progressDialog exists only between onCreate and onDestroy; outside that window this only logs.
   */
  public final void showProgressDialog()
  {
    DebugLog.logInfo(TAG, "showProgressDialog()");
    if (progressDialog != null) {
      progressDialog.setCancelable(false);
      // The dialog is made non-cancelable and dims the screen behind it, so the user cannot
      // dismiss it while the request is running.
      progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      progressDialog.show();
    } else {
      DebugLog.logDebug(TAG, "progressDialog == null : cannot show progress dialog");
    }

  }

  /**
   * Stops the SMS timer and drops any open HTTP connection before leaving. proceedToNextScreen
   * also broadcasts finish to this activity and opens the next screen, so backing out moves the
   * flow forward rather than returning to the previous screen.
   */
  @Override
  public void onBackPressed()
  {
    DebugLog.logInfo(TAG, "onBackPressed()");
    cancelMtSmsTimer();
    HttpUtil.shutdownConnection();
    proceedToNextScreen(this);
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    boolean val = false;
    DebugLog.logInfo(TAG, "Enter onCreate");
    // On Marshmallow-or-later targets the engine is started if needed, and the activity finishes
    // before registering the receiver or inflating any layout when a permission or the battery
    // whitelist entry is missing.
    if (AppUtils.targetsMarshmallowOrLater()) {
      // If in marshmallow(and above), ensure engine is initialized
      if (!Engine.initMediaStack().isStarted()) {
        Engine.initMediaStack().start();
      }
      val = AppUtils.areAllPermissionsGranted();
      val = val && AppUtils.isAppInBatteryWhitelist();
      if (!val) {
        DebugLog.logWarn(TAG, "All permissions are not granted/ App is not in whitelist.");
        com.ixvolia.ello.ui.AppUtils.showPermissionRequestDozeModeScreen(this, "");
        finish();
        return;
      }
    }

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Registered only after the engine and permission checks pass; onDestroy unregisters only
    // when this registration happened.
    this.registerReceiver(finishReceiver,
        new IntentFilter(INTENT_FINISH_SERVICE_ACTIVATION_ACTIVATE));
    receiverRegistered = true;

    int displayWidth = AppUtils.getDisplayWidth();

    // A width of 480 or less picks the small layout; for example, 480 gives the small layout and
    // 720 gives the large one.
    if (displayWidth <= 480) {
      layoutMode = layoutSmall;
      setContentView(2130968731);
    } else {
      layoutMode = layoutLarge;
      setContentView(2130968730);
    }

    stateSaved = false;
    DebugLog.logInfo(ServiceActivationActivate.TAG, "createProgressDialog()");
    // Must exist before showProgressDialog runs; onDestroy dismisses it and sets it back to null.
    progressDialog =
        (AlertDialog) DialogFactory.progressDialog(ServiceActivationActivate.this,
            getString(2131558825));

    codeInput = (EditTextBackEvent) findViewById(R.id.serviceActivationActivateEditBox);
    submitButton = (Button) findViewById(R.id.serviceActivationActivateSubmitButton);

    // With OTP_HIDDEN set, the box and the button are hidden but still take up their layout space.
    if (Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.OTP_HIDDEN,
        ConfigKeys.DEFAULT_OTP_HIDDEN))
    {
      codeInput.setVisibility(View.INVISIBLE);
      submitButton.setVisibility(View.INVISIBLE);
    }
    final TextView enterCodeTextView =
        (TextView) findViewById(R.id.serviceActivationActivateAccessMessageText);

    boolean isAltNoEnabledFeature =
        Engine.initMediaStack().getSettings()
            .getBoolean("IS_ALTERNATE_NUMBER_ENABLED", ConfigKeys.DEFAULT_ALTERNATE_NUMBER_ENABLED);
    // With the alternate-number feature enabled, the prompt text is replaced by a different string
    // resource.
    if (isAltNoEnabledFeature) {
      enterCodeTextView.setText(2131558877);
    }

    NgnAppInfo.getContext();
    ConversationUiProvider uiProvider =
        ConversationUiProvider.getInstance();
    codeInput.setOnTouchListener(new ActivateTouchListener(this, uiProvider));

    codeInput.setOnKeyListener(new ActivateEnterKeyListener(this,
        uiProvider));
    codeInput.setOnEditTextImeBackListener(new ActivateImeBackListener(ServiceActivationActivate.this,
        uiProvider));

    if (Build.VERSION.SDK_INT > 9) {
      StrictMode.ThreadPolicy policy =
          new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);
    }
    // Reading the extra only when it is present leaves cookie null, rather than an empty value,
    // when the launcher supplied none.
    if (getIntent() != null
        && getIntent().getStringExtra("cookie") != null) {
      cookie = getIntent().getStringExtra("cookie");
    }
    DebugLog.logDebug(TAG, " cookie : " + (cookie != null ? "[hidden]" : null));

    submitButton.setOnClickListener(new ValidateInputClickListener(this));

    Button retryButton = (Button) findViewById(R.id.serviceActivationActivateRetryButton);
    // The retry button, shown by displayRetry, restarts the activation through
    // StartActivationClickListener.
    retryButton.setOnClickListener(new StartActivationClickListener(this));

    // progressBar
    progressBar = (ProgressBar) findViewById(R.id.ServiceActivationActivateProgessDialog);
    progressBar.setMax(30);

    com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(2131296507));

    DebugLog.logInfo(TAG, "Enter startMTSmsTimer");
    // Starts the SMS wait: 1109 is posted for 30000 ms later and 5 right away, and
    // cancelMtSmsTimer removes both.
    mtSmsTimerActive = true;
    timerHandler.sendMessageDelayed(timerHandler.obtainMessage(1109), 30000L);
    timerHandler.sendMessage(timerHandler.obtainMessage(5));
  }

  @Override
  public void onDestroy()
  {
    DebugLog.logInfo(TAG, "OnDestroy");
    super.onDestroy();
    boolean val = true;

    // On Marshmallow-or-later targets, cleanup is skipped only when the checks fail and no
    // receiver was registered, which is the state after onCreate finished early.
    if (AppUtils.targetsMarshmallowOrLater()) {
      // If in marshmallow(and above), ensure engine is initialized
      val = Engine.initMediaStack().isStarted();
      val = val && AppUtils.areAllPermissionsGranted();
      val = val && AppUtils.isAppInBatteryWhitelist();
      if (!val && !receiverRegistered) {
        return;
      }
    }

    // Dismissing the dialog here keeps a showing dialog from outliving its window; setting the
    // field to null makes later showProgressDialog calls only log.
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    if (receiverRegistered) {
      unregisterReceiver(finishReceiver);
      receiverRegistered = false;
    }

  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    DebugLog.logInfo(TAG, "Enter onNewIntent");

    // The Marshmallow-or-later checks mirror onCreate, but an engine that is not started makes the
    // intent be ignored instead of the activity finishing.
    if (AppUtils.targetsMarshmallowOrLater()) {
      // If in marshmallow(and above), ensure engine is initialized
      if (!Engine.initMediaStack().isStarted()) {
        return;
      }
      boolean val = AppUtils.areAllPermissionsGranted();
      val = val && AppUtils.isAppInBatteryWhitelist();
      if (!val) {
        DebugLog.logWarn(TAG, "All permissions are not granted/ App is not in whitelist.");
        com.ixvolia.ello.ui.AppUtils.showPermissionRequestDozeModeScreen(this, "");
        finish();
        return;
      }
    }

    // Load the instance for carrier rule
    if (carrierRules == null) {
      carrierRules = AppLibRegistry.getAppHost();
    }

    // Incoming SMS intents are used only while the wait started in onCreate is still running.
    if (mtSmsTimerActive) {
      // While isEnabled is false, which holds between onStop and the next onResume, the task is
      // sent to the background instead of being brought forward.
      if (!SmartChatApplication.isEnabled()) {
        DebugLog.logDebug(TAG, "Enter isActivityVisible() : "
            + SmartChatApplication.isEnabled());
        // Move the task to back while the application is not visible
        moveTaskToBack(true);
      }

      String smsText = null;
      if(intent != null)
      {
        // The SMS arrives as a "sms_message" bundle extra holding the raw "pdus" array; each PDU
        // is decoded into its own SmsMessage.
        final Bundle bundle = intent.getBundleExtra("sms_message");
        if (bundle != null) {
          final Object[] pdus = (Object[]) bundle.get("pdus");
          SmsMessage[] messages = new SmsMessage[pdus.length];

          String mssg = "";
          for (int i = 0; i < messages.length; i++) {
            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
            mssg += " SMS from " + messages[i].getOriginatingAddress();
            mssg += " :";
            mssg += "\n";
            DebugLog.logDebug(TAG,
                "Sms message details : " + mssg + " message.length(): "
                    + messages[i].getMessageBody().length());
            String carrierPhoneNumber = "";
            carrierPhoneNumber = carrierRules.getPhoneNumber();
            try {
              // Only short bodies are checked. With a 10-character carrier number, bodies of 14
              // characters or fewer go to extractOneTimePassword and longer ones are skipped. Each
              // checked message overwrites smsText, so the last checked message decides the
              // result.
              if (messages[i].getMessageBody().length() <= carrierPhoneNumber.length()
                  + 4) {
                DebugLog.logDebug(TAG, "Checking Sms for MT_SMS_FORMAT_ELLO");
                smsText =
                    ServiceActivationUtil.extractOneTimePassword(
                        messages[i].getMessageBody(), carrierPhoneNumber);
              } else {
                DebugLog.logDebug(TAG, "Ignore SMS..");
              }
            } catch (Exception e) {
              DebugLog.logErrorWithException(TAG, "Exception in parsing MT SMS",
                  e);
            }
          }
        }
      }
      // Once a code is found the timer stops, the code fills the box with the cursor at its end,
      // and 1107 is posted to timerHandler.
      if ((smsText != null)) {
        cancelMtSmsTimer();
        codeInput.setText(smsText);
        codeInput.setSelection(smsText.length());
        timerHandler.sendMessage(timerHandler.obtainMessage(1107));
      }
    }
  }


  @Override
  protected void onPause()
  {
    NgnAppInfo.getContext();
    ConversationUiProvider uiProvider =
        ConversationUiProvider.getInstance();
    // When the UI provider no longer reports this activity as active, the activity option is set
    // and the keyboard is hidden before pausing.
    if (!uiProvider.isActivityActive(this)) {
      uiProvider.setActivityOption(this, true);
      InputMethodManager imm =
          (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(codeInput.getApplicationWindowToken(), 0);
    }
    super.onPause();
  }

  @Override
  protected void onRestart()
  {
    DebugLog.logInfo(TAG, "onRestart Enter");
    stateSaved = false;
    // Finishes any activity this one started for a result with request code 100 or 101.
    finishActivity(100);
    finishActivity(101);
    super.onRestart();
  }

  @Override
  public void onResume()
  {
    DebugLog.logInfo(TAG, "onResume Enter");
    super.onResume();
    boolean val = true;

    stateSaved = false;
    finishActivity(100);
    finishActivity(101);
    // Marks the application as visible; onStop disables it again, and onNewIntent reads this flag.
    SmartChatApplication.enable();

    if (AppUtils.targetsMarshmallowOrLater()) {
      // If in marshmallow(and above), ensure engine is initialized
      if (Engine.initMediaStack().isStarted()) {
        val = AppUtils.areAllPermissionsGranted();
        val = val && AppUtils.isAppInBatteryWhitelist();
        if (!val) {
          DebugLog.logWarn(TAG,
              "All permissions are not granted/ App is not in whitelist.");
          com.ixvolia.ello.ui.AppUtils.showPermissionRequestDozeModeScreen(this, "");
          finish();
          return;
        }
      }
    }

  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    DebugLog.logDebug(TAG, "Enter onSaveInstanceState");
    stateSaved = true;
    super.onSaveInstanceState(outState);
    DebugLog.logDebug(TAG, "Exit onSaveInstanceState");
  }

  @Override
  protected void onStart()
  {
    DebugLog.logInfo(TAG, "onStart Enter");
    stateSaved = false;
    finishActivity(100);
    finishActivity(101);
    super.onStart();
  }

  @Override
  protected void onStop()
  {
    // Dismisses the retry dialog only when it was marked shown, so the window is not left attached
    // after the activity stops.
    if (retryDialogShown && retryDialog != null) {
      retryDialog.dismiss();
      retryDialogShown = false;
    }
    DebugLog.logInfo(TAG, "Enter onStop");
    SmartChatApplication.disable();
    super.onStop();
  }

  /**
   * A raw AsyncTask whose result is an Integer activation code, which onPostExecute casts back.
   */
  final class ServiceActivationResponseTask extends AsyncTask
  {
    private ServiceActivationResponseTask()
    {
    }

    @Override
    final protected void onPreExecute()
    {
      // Runs on the main thread before doInBackground and posts 1 to uiHandler.
      uiHandler.sendMessage(uiHandler.obtainMessage(1));
      super.onPreExecute();
    }

    @Override
    protected final Object doInBackground(final Object[] params)
    {
      return performActivation();
    }

    /**
     * Runs on the background thread. Cheap local checks come first: an empty or invalid code
     * returns 1008, failed connectivity returns 1002 and a captive portal returns 1003, in each
     * case before any key derivation or network request.
     */
    private Integer performActivation()
    {
      DebugLog.logDebug(TAG, "Enter ServiceActivationResponseTask doInBackground");
      // stays the client timeout status unless the request gives another one
      int connectionHTTPStatusCode = 408;
      if (!((codeInput != null)
          && !codeInput.getText().toString().equals("")
          && ServiceActivationUtil.isAccessCodeValid(codeInput.getText().toString())))
      {
        return 1008;
      }
      // check for internet connectivity
      ServiceActivationUtil.InternetConnectivity internetStatus
          = ServiceActivationUtil.checkInternetConnectivity(ServiceActivationActivate.this);
      if (internetStatus == ServiceActivationUtil.InternetConnectivity.ICT_FAILED)
      {
        return 1002;
      }
      else if (internetStatus == ServiceActivationUtil.InternetConnectivity.ICT_CAPTIVE_PORTAL)
      {
        return 1003;
      }
      subscriberKey = ServiceActivationUtil.deriveKey(ServiceActivationActivate.this);
      String activationUrl = com.ixvolia.ello.ui.AppUtils.getServiceActivationUrlStage2();
      DebugLog.logDebug(TAG,
          "ActivationUrl is : " + activationUrl);
      DebugLog.logDebug(TAG, "oprMODE : "
          + com.ixvolia.ello.ui.AppUtils.getServiceActivationOprMode());
      DebugLog.logDebug(TAG, "oprID : " + com.ixvolia.ello.ui.AppUtils.getServiceActivationOprCode());
      DebugLog.logDebug(TAG, "Stage2 Cookie is  : " + (cookie != null ? "[hidden]" : null));
      HttpResponse httpResponse = null;
      httpResponse =
          HttpUtil.sendConfigurationRequest(
              ServiceActivationActivate.this, activationUrl, codeInput
              .getText().toString(), cookie);
      // A null response is classified from HttpUtil.lastException. Key, keystore, algorithm and
      // certificate errors become 403. ConnectTimeoutException, which is itself an IOException, is
      // tested first so that it stays 408. Other IOExceptions become 403 for a keystore integrity
      // message, 404 for a host resolution failure and stay 408 otherwise. Any other exception
      // type becomes 404, and a null response with no recorded exception becomes 1006.
      if (httpResponse != null) {
          connectionHTTPStatusCode = httpResponse.getStatusLine()
            .getStatusCode();
      } else {
        if (HttpUtil.lastException != null) {
          // key store and certificate failures are reported as forbidden
          if ((HttpUtil.lastException instanceof KeyManagementException)
              || (HttpUtil.lastException instanceof UnrecoverableKeyException)
              || (HttpUtil.lastException instanceof KeyStoreException)
              || (HttpUtil.lastException instanceof NoSuchAlgorithmException)
              || (HttpUtil.lastException instanceof CertificateException)) {
            connectionHTTPStatusCode = 403;
          }
          else if (HttpUtil.lastException instanceof ConnectTimeoutException) {
            // a connect timeout keeps the client timeout status
          } else if (HttpUtil.lastException instanceof IOException) {
            if (HttpUtil.lastException != null
                && HttpUtil.lastException.getMessage() != null
                && HttpUtil.lastException.getMessage().contains("KeyStore integrity check failed")) {
              connectionHTTPStatusCode = 403;
            }else if (HttpUtil.lastException != null
                && HttpUtil.lastException.getMessage() != null
                && HttpUtil.lastException.getMessage().contains("Unable to resolve host")) {
                DebugLog.logError(TAG, "Unable to resolve host ");
                connectionHTTPStatusCode = 404;
            }
          }else{
            connectionHTTPStatusCode = 404;
          }
          // Clearing the shared exception keeps a later attempt from being classified by this
          // attempt's failure.
          HttpUtil.lastException = null;

        } else {
          connectionHTTPStatusCode = 1006;
        }
      }
      DebugLog.logDebug(TAG, "statusCode is : " + connectionHTTPStatusCode);
      Integer result;
      // Maps the status to the task result: 401 and 403 give 1004, 404 gives 1007, 408 gives 1005,
      // 503 gives 1011, 511 gives 1012, and any other status gives 1006. For example, an
      // unresolvable host gives 404 and so 1007.
      switch (connectionHTTPStatusCode) {
      case 200:
        DebugLog.logDebug(TAG, "200 OK received for activation");
        // Any parse failure or a null parse result gives 1006; the finally block shuts the
        // connection down on success and on each of those failures.
        try {
          configDetails = parseConfigResponse(httpResponse);
          if (configDetails == null) {
            DebugLog.logWarn(TAG, "Invalid response");
            result = 1006;
            break;
          }
        } catch (IllegalStateException e) {
          DebugLog.logError(TAG,
              "ServiceActivationResponseTask IllegalStateException " + e);
          result =  1006;
          break;
        } catch (ParserConfigurationException e) {
          DebugLog
          .logError(
              TAG,
              "ServiceActivationResponseTask ParserConfigurationException "
                  + e);
          result =  1006;
          break;
        } catch (SAXException e) {
          DebugLog.logError(TAG,
              "ServiceActivationResponseTask SAXException " + e);
          result =  1006;
          break;
        } catch (IOException e) {
          DebugLog.logError(TAG,
              "ServiceActivationResponseTask IOException " + e);
          result =  1006;
          break;
        } finally {
          HttpUtil.shutdownConnection();
        }

        // Each certificate is downloaded only when its URL field is present, to the file name
        // given here, and the resulting path is stored back in configDetails.
        if (configDetails.mmiRoutingSms != null) {
          configDetails.sbcCertificatePath = ServiceActivationUtil
              .downloadFile(NgnAppInfo.context, configDetails
                  .mmiRoutingSms,
                  "sbcca.pem");
        }
        DebugLog.logDebug(TAG,
            "configDetails.mSBCCert_Path is : "
                + configDetails.sbcCertificatePath);
        if (configDetails.mmiRoutingData != null) {
          configDetails.segwCertificatePath = ServiceActivationUtil
              .downloadFile(NgnAppInfo.context,
                  configDetails.mmiRoutingData,
                  "sgwca.pem");
        }

        // The IMSI comes from the private user identity when the app library enables that option,
        // and from the telephony subscriber id for slot 0 otherwise.
        if(AppLibRegistry.appLib.isImsiFromImpiEnabled())
        {
          imsi = AppUtils.getImsiFromImpi(configDetails.privateUserIdentity);
        }
        else
        {
          TelephonyInfo tel = TelephonyInfo.getInstance(NgnAppInfo.getContext());
          imsi = tel.getSubscriberId(0);
        }
        DebugLog.logDebug(TAG, "ServiceActivationResponseTask : imsi : "
            + imsi);

        configDetails.contactRegistrationId = imsi;
        configDetails.userID = subscriberKey;

        // Stamps the pull time before validation, so the saved configuration records when this
        // response arrived.
        configDetails.configPullTime = System.currentTimeMillis();
        activationErrCode =
            configDetails.validateActivationParams(configDetails, true);
        DebugLog.logDebug(TAG,
            "activation_errcode : " + activationErrCode);
        // Persisting values in Engineering menu...

        if ((activationErrCode == 0)
            && (imsi != null)) {
          DebugLog.logDebug(TAG, "Valid parameters from activation");
          ConfigurationDetails.saveConfigurationInEngMenu(
              Engine.initMediaStack().getSettings(),
              configDetails,
              ConfigurationDetails.ActivationType.INITIAL_ACTIVATION);
          NgnAppInfo.appName = AppUtils.getSelfNumberWithoutCc();
          ConfigPullOnVersion.getInstance();
          ConfigPullOnVersion.setVersionValidityFlag(false);
          ConfigPullOnVersion.getInstance();
          long pullTime = ConfigPullOnVersion.getVersionValidityInterval(0L);
          IxvoliaTimerHandler.getInstance()
              .manageActivationVersionValidityTimer(pullTime);

          result =  1001;
        } else {
          DebugLog.logDebug(TAG,
              "Invalid parameters from activation");
          result =  1010;
        }
        break;

      case 401:
      case 403:
        result =  1004;
        break;
      case 404:
        result =  1007;
        break;
      case 408:
        result =  1005;

        break;
      case 503:
        result =  1011;
        break;

      case 511:
        result =  1012;
        break;

      default:
        result =  1006;
      }

      return result;

    }

    @Override
    protected final void onPostExecute(final Object errorCode)
    {
      DebugLog.logDebug(TAG, "Enter ServiceActivationResponseTask onPostExecute");
      // On 1001 the token validity timer starts with a zero delay and the token-expired flag is
      // cleared, before the UI is updated.
      if((Integer)errorCode == 1001)
      {
        DebugLog.logDebug(TAG,
          "Starting token validity timer afer fresh activation");
        com.ixvolia.ello.ui.AppUtils.scheduleTokenValidityTimer(0L);
        preferences
        .putBooleanWithFlag(ConfigKeys.KEY_TOKEN_EXPIRED, false, true);
      }
      // 2 goes to uiHandler, and then the result code itself is posted to timerHandler as the
      // message what.
      uiHandler.sendMessage(uiHandler.obtainMessage(2));
      timerHandler.sendMessage(timerHandler.obtainMessage((Integer) errorCode));

      super.onPostExecute(errorCode);
    }
  }

  /**
   * Runs after the one-time password was read from the MT SMS into codeInput: the activation
   * request is sent as if the submit button had been pressed.
   */
  final class MtSmsReceivedTask extends AsyncTask
  {
    /**
     * Does no background work; the task exists only so that onPostExecute runs the activation on
     * the main thread.
     */
    @Override
    protected final Object doInBackground(final Object[] params)
    {
      return null;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // Goes through the same path as a submit click, so the timer is cancelled, the keyboard is
      // hidden and a new response task is started.
      onActivationButtonClick(ServiceActivationActivate.this);
    }
  }
}
