/*
 * Drives the first service-activation screen and chooses how activation proceeds. onCreate,
 * onNewIntent and onResume share one gate on engine readiness, permissions and battery
 * whitelisting. Once past it, onCreate registers a receiver for this screen's finish broadcast,
 * tells the other activation screens to finish, and wires the button and terms views.
 * startActivation asks for a trial code when none is stored. Otherwise the stored preferred mode
 * picks one of three paths: number verification, cellular, or a combo path that uses Wi-Fi and a
 * DNS lookup to choose between trusted-AP and cellular. Each path writes its mode to the shared
 * settings first. Messages 1 and 2 are posted to uiHandler before the cellular or DNS step and
 * before the sim-check alert.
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
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.ui.AboutView;
import com.ixvolia.ello.ui.ConversationLists;
import com.ixvolia.ello.ui.ConversationUiProvider;
import com.ixvolia.ello.ui.UiHelper;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.ServiceActivationUtil.InternetConnectivity;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.NgnWorkerService;
import com.selnevan.ello.ngn.api.NgnRegistrationControl;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.cache.NetworkService;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;

/**
 * This class represents the service activation start screen.
 */
public class ServiceActivationStart extends Activity {

	static int requestCode = 101;
	/**
	 * Static, so a single handler is shared by every instance of this screen and is created when
	 * the class loads.
	 */
	static Handler messageHandler = new DialogMessageHandler();
	/**
	 * Holds whichever dialog this screen last showed: the sim-check failure alert or the
	 * trial-code prompt. handleAocMode dismisses it if it is showing, and onDestroy dismisses and
	 * clears it.
	 */
	AlertDialog dialog;

	private ImageView logoView;
	/**
	 * Registered in onCreate. onDestroy unregisters it only if it was registered.
	 */
	private final BroadcastReceiver finishReceiver = new StartFinishReceiver(this);
	/**
	 * Stays false when onCreate returns at the gate before registering. onDestroy then skips
	 * unregisterReceiver, which throws for a receiver that was never registered.
	 */
	private boolean finishReceiverRegistered = false;
	/**
	 * Filled from the trial-code dialog once it is shown. It stays null until startActivation
	 * finds no stored trial code.
	 */
	EditText trialCodeInput;
	boolean simChangeHandled = false;
	boolean pendingFlag = false;
	/**
	 * Set by handleSimChange so the alert can be dismissed later. clearSimChangeDialog and
	 * onDestroy set it back to null.
	 */
	AlertDialog simChangeDialog = null;
	private NgnRegistrationControl ngnHelper;
	private ServiceActivationNumberVerification numberVerification;
	private ServiceActivationNumberVerification.ServiceActivationRequestTask numberVerificationTask;
	/**
	 * Written from the background thread of ConnectivityCheckTask on each resume. It starts as
	 * ICT_FAILED and keeps its last value when the check returns a status that none of the three
	 * branches match.
	 */
	private InternetConnectivity ictStatus = InternetConnectivity.ICT_FAILED;
	/**
	 * Reset to 0 on every onResume and by resetRetryCount.
	 */
	int retryCount = 0;
	AlertDialog progressDialog;
	/**
	 * Set to true once the sim-check failure alert is shown. handleAocMode sets it back to false
	 * when it starts the cellular path.
	 */
	boolean cellularPending = false;
	String pendingValue = null;
	/**
	 * Taken once when the instance is constructed, before onCreate runs its engine-ready gate.
	 * Mode and trial-code reads and writes in this class go through it.
	 */
	NgnSettings settings = Engine.initMediaStack().getSettings();
	/**
	 * A single listener instance, attached to the save button each time the trial-code dialog is
	 * built.
	 */
	View.OnClickListener trialCodeClickListener = new TrialCodeSubmitListener(this);
	CellularActivationHelper.CellularActivationResponseTask serviceTask;
	CellularActivationHelper.CellularActivationRequestTask activationTask;
	/**
	 * Sends the action that finishReceiver is registered for, so it reaches this screen and any
	 * other instance that registered the receiver. The result is always true.
	 */
	public static boolean broadcastFinish(Context context) {
		DebugLog.logDebug("SmartChat:ServiceActivationStart", "Enter done");
		Intent newIntent = new Intent("com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_START");
		context.sendBroadcast(newIntent);
		return true;
	}

	/**
	 * Opens the welcome screen with an empty number extra. If the activity cannot be found, the
	 * error is only logged.
	 */
	static void startWelcomeScreen(Context context) {
		try {
			Intent welcomeIntent = new Intent(context, ServiceActivationWelcomeScreen.class);
			welcomeIntent.putExtra("number", "");
			context.startActivity(welcomeIntent);
		} catch (ActivityNotFoundException e) {
			DebugLog.logError("SmartChat:ServiceActivationStart", "startDialerActivity: " + e);
		}
	}

	/**
	 * Sends the finish broadcasts of the number-verification, activate and alternate-number
	 * screens. It runs from onCreate and again from onDestroy.
	 */
	static void initServices(Context context) {
		ServiceActivationNumberVerification.broadcastFinish(context);
		ServiceActivationActivate.sendFinishBroadcast(context);
		ServiceActivationAltNo.sendFinishBroadcast(context);
	}

	/**
	 * Does nothing once the screen is finishing, so no alert is shown on a closing window.
	 * Otherwise it posts message 2, shows an alert whose text is formatted with the carrier name,
	 * keeps it in dialog, and sets cellularPending.
	 */
	static void displayAlertForSimCheckFailure(ServiceActivationStart start) {
		DebugLog.logDebug("SmartChat:ServiceActivationStart", "Enter displayAlertForSimCheck Failure");
		com.selnevan.ello.CarrierRules carrierProfile = AppLibRegistry.getAppHost();
		if (!start.isFinishing()) {
			start.uiHandler.sendMessage(start.uiHandler.obtainMessage(2));
			SimCheckFailureDismissListener failureListener = new SimCheckFailureDismissListener(start);
			NgnAppInfo.getContext();
			start.dialog = (AlertDialog) DialogFactory.getDialogWithPositiveButtonAndMessage(start,
					start.getString(ConversationUiProvider.getInstance().getSimCheckFailureMessage(), carrierProfile.getCarrierName()),
					failureListener, 2131558854, android.R.drawable.ic_dialog_alert);
			start.dialog.show();
			start.cellularPending = true;
		}
	}

	/**
	 * Returns the new value, which is always 0.
	 */
	static int resetRetryCount(ServiceActivationStart start) {
		start.retryCount = 0;
		return 0;
	}

	/**
	 * Drops the reference to the sim-change alert without dismissing it, and returns the new
	 * value, always null.
	 */
	static AlertDialog clearSimChangeDialog(ServiceActivationStart start) {
		start.simChangeDialog = null;
		return null;
	}

	static void setServiceActivationFlag() {
		Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.SERVICE_ACTIVATION_FLAG, true);
	}

	/**
	 * Created in onCreate after the gate. handleAocMode and handleTrustedApMode use it without a
	 * null check, so they rely on onCreate having got that far.
	 */
	CellularActivationHelper activationHelper;
    /**
     * Asks the conversation lists to finish. Then, unless this screen is finishing, it shows the
     * sim-change alert and keeps it in simChangeDialog so onDestroy can dismiss it. Reached from
     * onCreate and onNewIntent when the intent has sim_changed set to true.
     */
    private void handleSimChange() {
		DebugLog.logDebug("SmartChat:ServiceActivationStart", "Enter handleSimChange");
       if(ngnHelper!=null) {
    	   ngnHelper.isRegistered();
       }

		ConversationLists.requestFinish(this);
		DebugLog.logDebug("SmartChat:ServiceActivationStart", "Enter displayAlertForSimChange");
		if (!isFinishing()) {
			AlertDialog alertDialog = (AlertDialog) DialogFactory
					.getDialogWithPositiveButton(
							this,
							R.string.service_act_activation_error_warning2,
							new SimChangeOkListener(this),
							R.string.service_act_activation_error_warning2_positive_btn,
							android.R.drawable.ic_dialog_alert,
							R.string.ok);
			simChangeDialog = alertDialog;
			alertDialog.show();
		}
	}

	/**
	 * With no stored trial code, it builds and shows the trial-code dialog and stops there.
	 * Otherwise the preferred mode, which defaults to AOI when unset, picks the path. For example,
	 * a stored "AOC" posts message 1 and runs handleAocMode, while any value other than AOI or
	 * AOC, such as "COMBO", goes to handleComboMode.
	 */
	public final void startActivation() {
		String trialCode=settings.getString(ConfigKeys.TRIAL_CODE, "");

		if (trialCode.isEmpty()) {
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "entered enterOpertorTrialCode");
				View.OnClickListener clickListener = this.trialCodeClickListener;
				DebugLog.logDebug("SmartChat:DialogFactory", "Enter getDialogWithPositiveButtonandEditbox");
				View dialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(2130968735, null);
				((TextView) dialogView.findViewById(2131493620)).setText(R.string.service_act_trial_code_error_title);
				((TextView) dialogView.findViewById(2131493621)).setText(R.string.service_act_trial_code_error_msg);
				Button saveButton = (Button) dialogView.findViewById(2131493618);
				saveButton.setText(R.string.service_act_trial_code_error_save);
				saveButton.setOnClickListener(clickListener);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(dialogView);
				AlertDialog trialCodeDialog = builder.create();
				DebugLog.logDebug("SmartChat:DialogFactory", "Exit getDialogWithPositiveButtonandEditbox");
				// Kept in dialog so that handleAocMode and onDestroy can dismiss it.
				this.dialog = trialCodeDialog;
				this.dialog.show();
				this.trialCodeInput = (EditText)this.dialog.findViewById(R.id.code_edit);
		} else {
		
		String preferredMode = settings.getString(ConfigKeys.PREFERRED_ACTIVATION_MODE, "AOI");
		
		if (preferredMode.equals("AOI")) {
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "PREFERRED_ACTIVATION_MODE is AOI_ONLY");
			handleAoiMode();
		} else if (preferredMode.equals("AOC")) {
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "PREFERRED_ACTIVATION_MODE is AOC_ONLY");
			uiHandler.sendMessage(uiHandler.obtainMessage(1));
			handleAocMode();
		} else {
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "PREFERRED_ACTIVATION_MODE is COMBO");
			handleComboMode();
		}
		
	}
	}

    /**
     * Without Wi-Fi, it posts message 1 and goes straight to the cellular path. With Wi-Fi, it
     * resolves the cellular host name off the UI thread. HostnameCheckTask then picks trusted-AP
     * for a non-null lookup result and the cellular path for null.
     */
    public final void handleComboMode(){
        DebugLog.logDebug("SmartChat:ServiceActivationStart", "Enter handleComboModeActivation");
        if(!NetworkService.isWifiConnected()) {
        	DebugLog.logDebug("SmartChat:ServiceActivationStart", "Combo. Wifi is not connected");
        	uiHandler.sendMessage(uiHandler.obtainMessage(1));
            handleAocMode();
        } else {
        	DebugLog.logDebug("SmartChat:ServiceActivationStart", "Combo. Wifi connected");
        	String hostname = AppUtils.getCellularHostName2();
        	new HostnameCheckTask().execute(new String[]{hostname});
        }
    }
    
    /**
     * Records TRUSTEDAP as the activation mode, then runs the response task from activationHelper.
     * When the helper returns null, no task starts.
     */
    public final void handleTrustedApMode() {
    	DebugLog.logDebug("SmartChat:ServiceActivationStart", "Enter handleTrustedAPModeActivation");
		settings.putStringWithFlag(ConfigKeys.ACTIVATION_MODE, "TRUSTEDAP", true);
		serviceTask = activationHelper.createResponseTask();
		if (serviceTask != null) {
				serviceTask.execute(new Void[0]);
			}
	}
	
/**
 * Records INET as the activation mode and chooses by provisioning mode, which defaults to
 * AUTO-PROVISIONING. PRE-PROVISIONING with the alternate number enabled opens the alternate-number
 * screen. PRE-PROVISIONING without it skips number entry and runs the verification request task
 * from here. Any other value opens the number-verification screen. A true start_dialer extra on
 * this screen's intent is passed on to whichever screen opens.
 */
public final void handleAoiMode() {
	String provisioning_mode;
	DebugLog.logDebug("SmartChat:ServiceActivationStart", "Enter handleAOIModeActivation");
	settings.putStringWithFlag(ConfigKeys.ACTIVATION_MODE, "INET", true);
	// Built as a plain object, not started through an intent. Here it only serves to create the
	// request task.
	numberVerification = new ServiceActivationNumberVerification();
	provisioning_mode = settings.getString(ConfigKeys.PROVISIONING_MODE, "AUTO-PROVISIONING");
	if(provisioning_mode.equals("PRE-PROVISIONING")) {
		if(Engine.initMediaStack().getSettings().getBoolean("IS_ALTERNATE_NUMBER_ENABLED",
				ConfigKeys.ALTERNATE_NUMBER_DEFAULT)) {
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "startSerActAlternateNumActivity()");
			Intent serviceActivationAltNoIntent = new Intent(ServiceActivationStart.this, ServiceActivationAltNo.class);
			if(getIntent()!=null && getIntent().getBooleanExtra("start_dialer", false)) {
				serviceActivationAltNoIntent.putExtra("start_dialer", true);
			}
            startActivity(serviceActivationAltNoIntent);
		} else {
			DebugLog.logDebug("SmartChat:ServiceActivationStart", " provisioning is pre. ByPass NumberVerification");
			numberVerificationTask = numberVerification.newRequestTask(this);
			if(numberVerificationTask!=null) {
				numberVerificationTask.execute(new Void[0]);
			}
		}
	} else {
		DebugLog.logDebug("SmartChat:ServiceActivationStart", "startSerActNumVerActivity()");
		Intent serviceNumberActivationIntent = new Intent(ServiceActivationStart.this, ServiceActivationNumberVerification.class);
		if(getIntent()!=null && getIntent().getBooleanExtra("start_dialer", false)) {
			serviceNumberActivationIntent.putExtra("start_dialer", true);
		}
		startActivity(serviceNumberActivationIntent);
	}
}
	
	/**
	 * Records CELL as the activation mode and dismisses any shown dialog before starting the
	 * worker service with the phase-2 action. It then clears cellularPending and starts MMS
	 * connectivity through activationHelper, using the Marshmallow variant when the app targets
	 * that level or later.
	 */
	public final void handleAocMode() {
		DebugLog.logDebug("SmartChat:ServiceActivationStart", "Enter handleAOCModeActivation");
		settings.putStringWithFlag(ConfigKeys.ACTIVATION_MODE, "CELL", true);
		DebugLog.logDebug("SmartChat:ServiceActivationStart", "triggerCellularActivation()");
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		CarrierRules.getInstance();

		CarrierRules.isCarrierCallSupported();
	    
        Intent startPhase2IntentWMC = new Intent("com.selnevan.ello.ACTION_START_ENGINE_PHASE2_INTENT");
        startPhase2IntentWMC.setClass(ServiceActivationStart.this, NgnWorkerService.class);
		GlobalBroadcastReceiver.startWorkerService(ServiceActivationStart.this, startPhase2IntentWMC);
		this.cellularPending = false;

        if(!AppUtils.targetsMarshmallowOrLater()) {
            activationHelper.startMmsConnectivity();
        } else {
            activationHelper.triggerMmsConnectivityForMarshmallow();
        }
    }

	/**
	 * Builds the dialog and keeps it in progressDialog, then hands the showing step to
	 * ShowProgressRunnable on the UI thread.
	 */
	public final void showProgressDialog() {
        DebugLog.logDebug("SmartChat:ServiceActivationStart", "showProgressDialog()");
        progressDialog = (AlertDialog)DialogFactory.progressDialog(this, this.getString(R.string.service_act_wmc_loading_dialog_overlay));
        runOnUiThread(new ShowProgressRunnable(this));
    }
	
	/**
	 * Created at construction, so it exists before onCreate or any task posts to it. This class
	 * posts message 1 before the cellular and DNS-check steps and message 2 before the sim-check
	 * failure alert.
	 */
	public final Handler uiHandler = new ProgressDialogHandler(this);

	/**
	 * The finish broadcast also reaches this screen's own receiver. finishAffinity then finishes
	 * this activity and those below it in the task that share its affinity.
	 */
	@Override
	public void onBackPressed() {
		DebugLog.logDebug("SmartChat:ServiceActivationStart", "onBackPressed()");
		broadcastFinish(this);
		finishAffinity();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logInfo("SmartChat:ServiceActivationStart", "onCreate Enter");
		super.onCreate(savedInstanceState);
		// If the engine is not ready, the screen is left without content. If permissions or
		// battery whitelisting are missing, the user is sent to the permission screen and this one
		// finishes.
		if(AppUtils.targetsMarshmallowOrLater()) {
			if(!Engine.initMediaStack().isEngineReady()) {
                return;
            }
            if(!AppUtils.areAllPermissionsGranted() || !AppUtils.isAppInBatteryWhitelist()) {
            	DebugLog.logWarn("SmartChat:ServiceActivationStart","All permissions are not granted/ App is not in whitelist.");
                com.ixvolia.ello.ui.AppUtils.showPermissionRequestDozeModeScreen(this, "");
                finish();
                return;
            }
        }
		Intent intent = getIntent();
		DebugLog.logDebug("SmartChat:ServiceActivationStart", "getCallingActivity() : "+getCallingActivity()
		+" getCallingPackage() : "+getCallingPackage());
		// Registered only after the gate passes; the flag below records this for onDestroy.
		registerReceiver(finishReceiver, new IntentFilter(
				"com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_START"));
		finishReceiverRegistered = true;
		
		initServices(this);
		simChangeHandled = false;
		// Android requires window features to be requested before setContentView, so this call
		// must stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
				// A display width of 480 or less selects the hdpi layout.
				if(AppUtils.getDisplayWidth()<=480){
	    	setContentView(R.layout.service_activation_start_screen_hdpi);
	    }else{
			setContentView(R.layout.service_activation_start_screen);
	    }
	    
		// Both are set before the sim-change check below, so handleSimChange sees ngnHelper.
		activationHelper = new CellularActivationHelper(this);
        ngnHelper = Engine.initMediaStack().getRegistrationService();
		 
	    Button nextButton =((Button) findViewById(R.id.serActFirstScreenNextButton));
	    nextButton.setOnClickListener(new ActivateClickListener(this, nextButton));
		if (intent != null) {
			DebugLog.logDebug("SmartChat:ServiceActivationStart", "intent != null");
			if (intent.getBooleanExtra(
					"sim_changed", false)) {
				DebugLog.logDebug("SmartChat:ServiceActivationStart", "INTENT_EXTRA_SIM_CHANGED");
				handleSimChange();
			}
		}
        NgnAppInfo.getContext();
        ConversationUiProvider ConversationProvider= ConversationUiProvider.getInstance();
        ((CheckBox)findViewById(R.id.termCheckBox)).setOnCheckedChangeListener(new TermsCheckedListener(this));
        ConversationProvider.setViewVisibility(this, ((TextView)findViewById(R.id.termTextView)));
        ((TextView)findViewById(R.id.termTextView)).setOnClickListener(new TermsClickListener(this));
        ConversationProvider.animateView(this, ((TextView)findViewById(2131493630)));
        ((LinearLayout) findViewById(R.id.containerLLurl)).setVisibility(View.GONE);

        Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.FIRST_LAUNCH_FLAG, true);
        Engine.initMediaStack().getSettings().reset();

        logoView = (ImageView)findViewById(R.id.logoImageView);
        logoView.setOnClickListener(new MessageIconClickListener(this));
         
		com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(R.color.ctaDarkBlue));
		
	}

	@Override
	protected void onDestroy() {
		DebugLog.logDebug("SmartChat:ServiceActivationStart", "onDestroy");
		super.onDestroy();
		// Repeats the onCreate gate for the cleanup below. The receiver is unregistered whenever
		// onCreate registered it.
		if(!AppUtils.targetsMarshmallowOrLater() || (Engine.initMediaStack().isEngineReady() &&
				AppUtils.areAllPermissionsGranted() && AppUtils.isAppInBatteryWhitelist())) {
		initServices(this);

		// Both alerts are dismissed while the activity is being destroyed, so neither stays
		// attached to its window.
		if (simChangeDialog != null) {
			simChangeDialog.dismiss();
			simChangeDialog = null;
		}
		if (this.dialog != null) {
			this.dialog.dismiss();
			this.dialog = null;
		}
		}
		if (finishReceiverRegistered) {
			unregisterReceiver(finishReceiver);
			finishReceiverRegistered = false;
		}
		
	}

	/**
	 * onNewIntent does not replace getIntent(). The sim_changed extra here is acted on once, and
	 * later getIntent() calls, such as the start_dialer check in handleAoiMode, still see the
	 * intent that created the screen.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DebugLog.logDebug("SmartChat:ServiceActivationStart", "Enter onNewIntent");
		if(AppUtils.targetsMarshmallowOrLater()) {
			if(!Engine.initMediaStack().isEngineReady()) {
                return;
            }
            if(!AppUtils.areAllPermissionsGranted() || !AppUtils.isAppInBatteryWhitelist()) {
            	DebugLog.logWarn("SmartChat:ServiceActivationStart","All permissions are not granted/ App is not in whitelist.");
                com.ixvolia.ello.ui.AppUtils.showPermissionRequestDozeModeScreen(this, "");
                finish();
                return;
            }
        }
		if (intent != null && intent.getBooleanExtra(
					"sim_changed", false))
			handleSimChange();
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {

		// Any non-null item opens AboutView, whichever item it is, and the result still comes from
		// the superclass.
		if (paramMenuItem != null) {
			startActivity(new Intent(this, AboutView.class));
		}
		return super.onOptionsItemSelected(paramMenuItem);
	}

	@Override
	protected void onResume() {
		DebugLog.logInfo("SmartChat:ServiceActivationStart", "Enter onResume");
		super.onResume();
		if(AppUtils.targetsMarshmallowOrLater()) {
			if(!Engine.initMediaStack().isEngineReady()) {
                return;
            }
            if(!AppUtils.areAllPermissionsGranted() || !AppUtils.isAppInBatteryWhitelist()) {
            	DebugLog.logWarn("SmartChat:ServiceActivationStart","All permissions are not granted/ App is not in whitelist.");
                com.ixvolia.ello.ui.AppUtils.showPermissionRequestDozeModeScreen(this, "");
                finish();
                return;
            }
        }
		// Each resume starts a fresh check to refresh ictStatus and sets retryCount back to 0.
		new ConnectivityCheckTask().execute(new Void[0]);
		retryCount = 0;
	}

	 public final Handler activationHandler = new TrustedApEventHandler(this);

	/**
	 * doInBackground only copies the connectivity result into ictStatus and returns null. No
	 * onPostExecute is defined, so nothing on screen changes when it ends.
	 */
	public final class ConnectivityCheckTask extends AsyncTask{

		@Override
		protected final Object doInBackground(Object... params) {
			InternetConnectivity status = ServiceActivationUtil.checkInternetConnectivity(ServiceActivationStart.this);
			if(status == InternetConnectivity.ICT_FAILED){
				ictStatus = InternetConnectivity.ICT_FAILED;
			}else if(status == InternetConnectivity.ICT_CAPTIVE_PORTAL){
				ictStatus = InternetConnectivity.ICT_CAPTIVE_PORTAL;
			} else if(status == InternetConnectivity.ICT_CONNECTED){
				ictStatus = InternetConnectivity.ICT_CONNECTED;
			}
			return null;
		}

	}
	
	/**
	 * onPreExecute posts message 1 on the UI thread, doInBackground resolves the host name, and
	 * onPostExecute picks the path on the UI thread from the lookup result.
	 */
	private final class HostnameCheckTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object... params) {
        	// A String array was passed where Object varargs are expected, so params is that same
        	// array and the cast succeeds.
        	String hostname = ((String[])params)[0];
        	DebugLog.logDebug("SmartChat:ServiceActivationStart", "hostname : "+hostname);
            return AppUtils.resolveDnsQuery(hostname);
        }
        
        @Override
        protected final void onPostExecute(Object result) {
        	result = (String)result;
        	DebugLog.logDebug("SmartChat:ServiceActivationStart", "result : "+result);
        	if(result != null) {
        		handleTrustedApMode();
        	} else {
        		handleAocMode();
        	}
        }
        
        @Override
        protected final void onPreExecute() {
        	uiHandler.sendMessage(uiHandler.obtainMessage(1));
            super.onPreExecute();
        }

	}

	  /**
	   * Built with this activity at construction, like activationHandler and cellularHandler. The
	   * handling of each message lives in ActivationMessageHandler.
	   */
	  public Handler eventHandler = new ActivationMessageHandler(this);

	  public final Handler cellularHandler = new CellularActivationHandler(this);
	  
}
