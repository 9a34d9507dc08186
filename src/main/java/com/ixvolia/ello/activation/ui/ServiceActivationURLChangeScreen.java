/*
 * Edits the activation endpoint settings. onCreate loads the stored host, operator id, PLMN, phase
 * protocols, provisioning mode, activation mode and three flags into the widgets. onBackPressed
 * writes the edited values back into NgnSettings, but only when an activation mode is known. The
 * radio, spinner and hostname-checkbox listeners built here all receive the screen itself. The
 * package-visible fields urlPhase1, urlPhase2, provisioningMode, preferredActMode and
 * disableHostNameCheck hold whatever onBackPressed will save. Nothing is persisted in onPause or
 * any other callback. On Marshmallow-or-later targets, missing permissions or battery whitelisting
 * make the screen open the permission/doze screen and finish.
 */
package com.ixvolia.ello.activation.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.ixvolia.ello.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.ui.UiHelper;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;

public class ServiceActivationURLChangeScreen extends Activity {
	
	/**
	 * These are saved under URL_PHASE1 and URL_PHASE2 on back. onCreate reads those same keys back
	 * as the phase protocols.
	 */
	String urlPhase1, urlPhase2;
	private EditText hostInput, operatorIdInput, plmnInput ;
	 Spinner phase1Spinner, phase2Spinner;
	private String phase1Protocol, phase2Protocol;
	/**
	 * Both are loaded in onCreate and written back on back press. An empty preferredActMode skips
	 * the whole save.
	 */
	String provisioningMode,  preferredActMode;
	private CheckBox hostNameCheckBox, alternateNumberCheckBox, otpHiddenCheckBox;
	/**
	 * Mirrors the hostname checkbox. When nothing is stored, onCreate defaults it to true.
	 */
	boolean disableHostNameCheck;
	 // 1 for narrow screens, 2 for wider ones
	 private int layoutMode = 1;
	 
	 /**
	  * Each radio gets the same radioClickListener in onCreate. onCreate also sets every button's
	  * checked state explicitly from the stored modes.
	  */
	 RadioButton aocRadio = null;
		RadioButton aoiRadio = null;
		RadioButton comboRadio = null;
		RadioButton preProvisioningRadio = null;
		RadioButton autoProvisioningRadio = null;

	/**
	 * These are the values first shown in the inputs. On back, the inputs' current text is saved
	 * instead of these.
	 */
	private String savedHost = null;
	private String savedOperatorId = null;
	private String savedPlmn = null;
	/**
	 * Persists the screen's state, then leaves. Plain values are written first, then reset() is
	 * called. After that the phase URLs are built and written over the host names just stored, so
	 * HOST_NAME and HOST_NAME_PHASE2 end up holding the built URLs rather than the raw host text.
	 */
	@Override
	public void onBackPressed() {
		DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen" , "back button pressed");
		// With no known activation mode, nothing is written and back simply closes the screen.
		if(!StringUtils.isEmpty(preferredActMode)) {
			NgnSettings settings = Engine.initMediaStack().getSettings();
			settings.putBoolean(ConfigKeys.DISABLE_HOSTNAME_CHECK, disableHostNameCheck);
			settings.putString(ConfigKeys.PREFERRED_ACTIVATION_MODE, preferredActMode);
			settings.putString(ConfigKeys.PROVISIONING_MODE, provisioningMode);
			settings.putString(ConfigKeys.URL_PHASE1, urlPhase1);
			settings.putString(ConfigKeys.URL_PHASE2, urlPhase2);
			settings.putString(ConfigKeys.HOST_NAME, hostInput.getText().toString());
			// The same host text goes to both phases. The URLs built below replace both entries.
			settings.putString(ConfigKeys.HOST_NAME_PHASE2, hostInput.getText().toString());
			settings.putString(ConfigKeys.OPERATOR_ID,
					operatorIdInput.getText().toString());
			settings.putString(ConfigKeys.PLMN,
					plmnInput.getText().toString());
			
			// This flag uses a literal key, not a ConfigKeys constant. onCreate reads the same
			// literal, so the two strings must stay equal.
			if (alternateNumberCheckBox.isChecked()) {
				settings.putBoolean("IS_ALTERNATE_NUMBER_ENABLED", true);
			} else {
				settings.putBoolean("IS_ALTERNATE_NUMBER_ENABLED", false);
			}
			// CarrierRules writes its flag over the stored one whenever it persists the activation info.
			CarrierRules.getInstance().alternateNumberRequired = alternateNumberCheckBox.isChecked();

			if(otpHiddenCheckBox.isChecked())
			{
				settings.putBoolean(ConfigKeys.OTP_HIDDEN, true);
			} else {
				settings.putBoolean(ConfigKeys.OTP_HIDDEN, false);
			}

			// AOI maps to INET. Every other mode, including AOC and COMBO, maps to CELL.
			if("AOI".equals(preferredActMode))
			{
				settings.putString(ConfigKeys.ACT_MODE_PROTOCOL,"INET");
			}
			else
			{
				settings.putString(ConfigKeys.ACT_MODE_PROTOCOL,"CELL");
			}
			settings.reset();
			
			// This is built only after the writes and reset() above have run. buildPhase1Url takes
			// no arguments.
			String urlStage1 = com.ixvolia.ello.ui.AppUtils.buildPhase1Url();
			DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen" , "urlStage1" + urlStage1);
			settings.putStringWithFlag(ConfigKeys.HOST_NAME, urlStage1, true);
			// Reads the value back, to log what was actually stored.
			DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen" , "check if value is saved phase1 : " + settings.getString(ConfigKeys.HOST_NAME, ""));
			String urlStage2 = com.ixvolia.ello.ui.AppUtils.buildPhase2Url(); 
			DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen" , "urlStage2" + urlStage2);
			settings.putStringWithFlag(ConfigKeys.HOST_NAME_PHASE2, urlStage2, true);
			DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen" , "check if value is saved phase2 : " + settings.getString(ConfigKeys.HOST_NAME_PHASE2, ""));
			
			DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen",
					"Persisted Items are preferredActMode: " + preferredActMode
							+ " oprID: " + operatorIdInput.getText().toString()
							+ " URL phase1: " + urlPhase1
							+ " URL phase2: " + urlPhase2
							+ " urlStage1: " + urlStage1
							+ " mPLMN: " + plmnInput.getText().toString()
							+ "isOTPEntryHidden :" + otpHiddenCheckBox.isChecked());
		}
		// This runs whether or not anything was saved, so back always leaves the screen.
		super.onBackPressed();
	}

	/**
	 * Built during construction with the screen itself, so the same listener instance serves all
	 * five radios.
	 */
	private final RadioButton.OnClickListener radioClickListener = new ModeRadioClickListener(this);
	private NgnSettings settings = null;
	/**
	 * The settings are fetched while the activity is constructed, before onCreate runs.
	 */
	public ServiceActivationURLChangeScreen() {
		settings = Engine.initMediaStack().getSettings();		
	}

	/**
	 * Loads the stored values into the widgets. On Marshmallow-or-later targets, it returns with
	 * no layout set if the engine has not started. It finishes after opening the permission/doze
	 * screen if permissions or whitelisting are missing.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DebugLog.logInfo("SmartChat:ServiceActivationURLChangeScreen" , "onCreate");
		if(AppUtils.targetsMarshmallowOrLater())
		{
			if(!Engine.initMediaStack().isStarted())
			{
				return;
			}
			if(!AppUtils.areAllPermissionsGranted() || !AppUtils.isAppInBatteryWhitelist()) 
			{
				DebugLog.logWarn("SmartChat:ServiceActivationURLChangeScreen","All permissions are not granted/ App is not in whitelist.");
				com.ixvolia.ello.ui.AppUtils.showPermissionRequestDozeModeScreen(ServiceActivationURLChangeScreen.this, "");
				finish();
				return;
			}
		}
		// A width of 480 or less selects the single layout and layoutMode 1. For example, 480
		// gives single, while 720 gives double and layoutMode 2.
		if(AppUtils.getDisplayWidth() <= 480)
		{
			layoutMode = 1;
			setContentView(R.layout.service_activation_url_change_screen_single);
		} else {
			layoutMode = 2;
			setContentView(R.layout.service_activation_url_change_screen_double);
		}
		
		AppLibRegistry.getAppHost();
		hostInput = (EditText) findViewById(R.id.hostInput);
		operatorIdInput = (EditText) findViewById(R.id.operatorIDInput);
		plmnInput = (EditText) findViewById(R.id.plmnInput);		
		preProvisioningRadio = (RadioButton) findViewById(R.id.preProvystioningRadio);
		preProvisioningRadio.setOnClickListener(radioClickListener);
		autoProvisioningRadio = (RadioButton) findViewById(R.id.autoProvisioningRadio);
		autoProvisioningRadio.setOnClickListener(radioClickListener);
		aocRadio = (RadioButton) findViewById(R.id.aocRadio);
		aocRadio.setOnClickListener(radioClickListener);
		aoiRadio = (RadioButton) findViewById(R.id.aoiRadio);
		aoiRadio.setOnClickListener(radioClickListener);
		comboRadio = (RadioButton) findViewById(R.id.comboRadio);
		comboRadio.setOnClickListener(radioClickListener);
		alternateNumberCheckBox = (CheckBox) findViewById(R.id.alternateNumberCheck);
		otpHiddenCheckBox = (CheckBox) findViewById(R.id.otpHiddenCheck);
		// This reads the same literal key that onBackPressed writes.
		alternateNumberCheckBox.setChecked(settings.getBoolean("IS_ALTERNATE_NUMBER_ENABLED", ConfigKeys.DEFAULT_ALTERNATE_NUMBER));
		otpHiddenCheckBox.setChecked(settings.getBoolean(ConfigKeys.OTP_HIDDEN, ConfigKeys.DEFAULT_OTP_HIDDEN));
		
		Resources res = getResources();
		String[] protocolList = res.getStringArray(R.array.protocol);
		phase1Spinner = (Spinner)findViewById(R.id.mode_selectionPhase1);
		phase2Spinner = (Spinner)findViewById(R.id.mode_selectionPhase2);
		
		// These default to "http". A stored value must match an entry of R.array.protocol for
		// getPosition to find it.
		phase1Protocol = settings.getString(ConfigKeys.URL_PHASE1, "http");
		phase2Protocol = settings.getString(ConfigKeys.URL_PHASE2, "http");
		
		// One adapter over the protocol array serves both spinners.
		ArrayAdapter aa = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item ,protocolList);
		phase1Spinner.setAdapter(aa);
		phase2Spinner.setAdapter(aa);
		phase1Spinner.setSelection(aa.getPosition(phase1Protocol));
		phase2Spinner.setSelection(aa.getPosition(phase2Protocol));
		
		// The listeners are attached only after both initial selections are set.
		phase1Spinner.setOnItemSelectedListener(new FirstSpinnerSelectedListener(this));
		phase2Spinner.setOnItemSelectedListener(new SecondSpinnerSelectedListener(this));
		
		savedHost = com.ixvolia.ello.ui.AppUtils.stripProtocolFromUrl();
		savedOperatorId = com.ixvolia.ello.ui.AppUtils.getServiceActivationOprCode();
		savedPlmn = com.ixvolia.ello.ui.AppUtils.getServiceActivationPlmn();
		// This must not be null, because equals is called on it further down.
		preferredActMode= com.ixvolia.ello.ui.AppUtils.getPreferredActivationMode();
		DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen", " preferredActMode: "+ preferredActMode);
		// When nothing is stored, the mode defaults to AUTO-PROVISIONING.
		provisioningMode  = settings.getString(ConfigKeys.PROVISIONING_MODE, "AUTO-PROVISIONING");
		DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen", " provisioningMode: "+ provisioningMode);
		disableHostNameCheck = settings.getBoolean(ConfigKeys.DISABLE_HOSTNAME_CHECK, true);
		DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen", " disableHostNameCheck: "+ disableHostNameCheck);
		hostInput.setText(savedHost);
		operatorIdInput.setText(savedOperatorId);
		plmnInput.setText(savedPlmn);
		
		// Any value other than these two leaves both provisioning radios as the layout defined
		// them.
		if(provisioningMode.equals("PRE-PROVISIONING"))
		{
			DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen", " preProv Selected");
			preProvisioningRadio.setChecked(true);
			autoProvisioningRadio.setChecked(false);
		}
		else if(provisioningMode.equals("AUTO-PROVISIONING"))
		{
			DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen", " auto Selected");
			preProvisioningRadio.setChecked(false);
			autoProvisioningRadio.setChecked(true);
		}
		// An unknown mode, such as an empty string, clears all three activation radios.
		if(preferredActMode.equals("AOC"))
		{
			DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen", " radioSelected AOC");
			aocRadio.setChecked(true);
			aoiRadio.setChecked(false);
			comboRadio.setChecked(false);
		}
		else if(preferredActMode.equals("AOI"))
		{
			DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen", " radioSelected AOI");
			aocRadio.setChecked(false);
			aoiRadio.setChecked(true);
			comboRadio.setChecked(false);
		}
		else if(preferredActMode.equals("COMBO"))
		{
			DebugLog.logDebug("SmartChat:ServiceActivationURLChangeScreen", " radioSelected Combo");
			aocRadio.setChecked(false);
			aoiRadio.setChecked(false);
			comboRadio.setChecked(true);
		}
		else
		{
			aocRadio.setChecked(false);
			aoiRadio.setChecked(false);
			comboRadio.setChecked(false);
		}
		hostNameCheckBox = (CheckBox)findViewById(R.id.disableHostNameCheckBox);		
		if (disableHostNameCheck) {
			hostNameCheckBox.setChecked(true);
		} else {
			hostNameCheckBox.setChecked(false);
		}
		// The listener is attached after setChecked, so setting the initial state does not trigger
		// it.
		hostNameCheckBox.setOnCheckedChangeListener(new HostnameCheckChangedListener(this));
		com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(ServiceActivationURLChangeScreen.this, getResources().getColor(R.color.sidebar_color));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	/**
	 * This repeats onCreate's permission check. Unlike onCreate, it does nothing when the engine
	 * has not started.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(AppUtils.targetsMarshmallowOrLater())
		{
			if(Engine.initMediaStack().isStarted() && (!AppUtils.areAllPermissionsGranted() || !AppUtils.isAppInBatteryWhitelist())) 
			{
				DebugLog.logWarn("SmartChat:ServiceActivationURLChangeScreen","All permissions are not granted/ App is not in whitelist.");
				com.ixvolia.ello.ui.AppUtils.showPermissionRequestDozeModeScreen(ServiceActivationURLChangeScreen.this, "");
				finish();
			}
		}
	}
}
