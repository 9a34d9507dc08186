/*
 * Hosts an engineering settings screen built from a preference XML and backed by the media stack's
 * NgnSettings store. onCreate fills each preference from a stored value and attaches listeners
 * that open sub-screens, toggle flags or show choice dialogs. Typed text values come back through
 * onSharedPreferenceChanged, which checks them per key. It writes accepted values into NgnSettings
 * followed by reset(), and otherwise restores the field or shows an alert. The settingsChanged
 * flag, raised through markSettingsChanged, defers one more reset() to onPause, while the static
 * helpers push log levels to DebugLog and the SIP stack without needing an instance.
 */
package com.ixvolia.ello.Screens;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.widget.EditText;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnRegistrationControl;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.StringUtils;

import org.doubango.tinyWRAP.SipStack;

public class ScreenEngMenu extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected AlertDialog alertDialog;

	/**
	 * Text preferences are looked up in onCreate and read again in onSharedPreferenceChanged when
	 * their key changes.
	 */
	private EditTextPreference activeRefreshTimer = null;
	private EditTextPreference callWaitingTimer = null;
	private EditTextPreference mmiRoveoutTime = null;

	private EditTextPreference roveoutSmsAddress = null;
	/**
	 * Assigned only when the analytics key changes, from a fresh lookup at that moment.
	 */
	private EditTextPreference analyticsKey = null;

	private EditTextPreference logSize = null;

	private EditTextPreference secondaryImsi = null;

	/**
	 * Raised by markSettingsChanged; onPause resets the settings store once and then lowers it.
	 */
	boolean settingsChanged = false;

	/**
	 * Stores the frame log level, resets the settings store and only then hands the same level to
	 * the native SIP stack, so the stored value and the running stack agree.
	 */
	public static void setMmfrLogLevel(final int level) {
		DebugLog.logDebug("SmartChat:ScreenEngMenu", "Enter setMMFrLogLevelSelected" + level);
		Engine.initMediaStack().getSettings().putInt(ConfigKeys.MMFR_LOG_LEVEL, level);
		Engine.initMediaStack().getSettings().reset();
		SipStack.setMMFRDebuglevel(level);
	}

	/**
	 * Applies level as the local log level and passes it together with networkLogLevelValue to the
	 * network logger; nothing is persisted here.
	 */
	public static void applyLogLevelSettings(int level, int networkLogLevelValue) {
		DebugLog.logDebug("SmartChat:ScreenEngMenu", "Enter setLogLevelSettings" + level + " sipLogLevel: " + networkLogLevelValue);
		DebugLog.setCurrentLevel(level);
		DebugLog.setNetworkLogLevel(level,networkLogLevelValue);
	}

	//register a text watcher on the edit field
	private void watchTextChanges(EditText text){
		text.addTextChangedListener(new EngMenuTextWatcher(this));
	}

	// Runs the task for a non-empty input on a new thread
	static void startBackgroundTask(ScreenEngMenu menu, String input) {
		if (input != null && input.length() > 0) {
			new Thread(new DatabasePullRunnable(menu, input)).start();
		}
	}

	/**
	 * Always returns true, after raising the flag that onPause checks.
	 */
	static boolean markSettingsChanged(ScreenEngMenu menu) {
		menu.settingsChanged = true;
		return true;
	}

	/**
	 * Shows the four-level log chooser with the stored LOG_LEVEL preselected (3 when unset); the
	 * listener receives the same settings store that the level was read from.
	 */
	public final void showLogLevelDialog() 
	{
		DebugLog.logInfo("SmartChat:ScreenEngMenu","LogLevelSettings");
		CharSequence sArr[] = {"Release", "Info", "Debug", "Verbose"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose Log Level");
		//Load the current log level from the preferences 
		Engine.initMediaStack().getSipService();
		NgnSettings settings = Engine.initMediaStack().getSettings();
		int logLevel = settings.getInt(ConfigKeys.LOG_LEVEL, 3);
		DebugLog.logDebug("SmartChat:ScreenEngMenu","logLevel : " + logLevel);
		// -1 leaves no row checked when the stored level matches none of the compared DebugLog
		// levels; error and warn both select the Release row.
		int index = -1;
		if ( logLevel == DebugLog.verboseLevel) {
			index = 3;
		}
		else if(logLevel == DebugLog.debugLevel) {
			index = 2;
		}
		else if(logLevel == DebugLog.infoLevel) {
			index = 1;
		}
		else if(logLevel== DebugLog.errorLevel || logLevel== DebugLog.warnLevel ) {
			index = 0;
		}
		builder.setSingleChoiceItems(sArr, index, new LogLevelNetworkDialogListener(this, settings));
		AlertDialog alert = builder.create();
		alert.show();
	}

	public final void showLogTraceDialog() 
	{
		DebugLog.logInfo("SmartChat:ScreenEngMenu","LogLevelSettings");
		CharSequence sArr[] = {"LogTrace", "LogDebug", "LogError"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose Log Level");
		//Load the current log level from the preferences 
		NgnSettings settings = Engine.initMediaStack().getSettings();
		// The checked row is the level minus one, so stored levels 1, 2 and 3 select LogTrace,
		// LogDebug and LogError; 9 is used when nothing is stored.
		int level = settings.getInt(ConfigKeys.MMFR_LOG_LEVEL, 9);
		DebugLog.logDebug("SmartChat:ScreenEngMenu","logLevel : " + level);
		builder.setSingleChoiceItems(sArr, level - 1, new LogLevelDialogListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}

	public final void showMmiRoutingDialog() 
	{
		DebugLog.logInfo("SmartChat:ScreenEngMenu","MMICommandRoutingSettings");
		CharSequence sArr[] = {"disabled", "routeOverCellular", "routeOverIP"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.MMICommandRouting));
		NgnSettings settings = Engine.initMediaStack().getSettings();
		// The stored routing value is used directly as the row index: 0 is disabled, 1 is
		// routeOverCellular, 2 is routeOverIP.
		builder.setSingleChoiceItems(sArr, settings.getInt(ConfigKeys.MMI_CMD_ROUTING, 0), new DialogChoiceAtListener(this, settings));
		AlertDialog alert = builder.create();
		alert.show();
	}

	public final void showUssdRoutingDialog() 
	{
		DebugLog.logInfo("SmartChat:ScreenEngMenu","USSDCommandRoutingSettings");
		CharSequence sArr[] = {"disabled", "routeOverCellular", "routeOverIP"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.USSDCommandRouting));
		NgnSettings settings = Engine.initMediaStack().getSettings();
		// Same 0..2 index mapping as the MMI dialog, read from the USSD routing key.
		builder.setSingleChoiceItems(sArr, settings.getInt(ConfigKeys.USSD_CMD_ROUTING, 0), new DialogChoiceAuListener(this, settings));
		AlertDialog alert = builder.create();
		alert.show();
	}

	public final void showSuppServRoutingDialog() 
	{
		DebugLog.logInfo("SmartChat:ScreenEngMenu","SuppServCommandRoutingSettings");
		CharSequence sArr[] = {"disabled", "routeOverCellular", "routeOverIP"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.SuppServCommandRouting));
		NgnSettings settings = Engine.initMediaStack().getSettings();
		// Same 0..2 index mapping, read from the supplementary-service routing key.
		builder.setSingleChoiceItems(sArr, settings.getInt(ConfigKeys.SUPPSERV_CMD_ROUTING, 0), new DialogChoiceAvListener(this, settings));
		AlertDialog alert = builder.create();
		alert.show();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.engmenu_preferences);
		setTitle(R.string.EngMenu);

		// Registered after the XML is loaded, because getPreferenceScreen() has no screen before
		// that; onDestroy removes the registration.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		root.setKey("root");

		//Codecs Menu 
		getPreferenceScreen().findPreference("codecs_settings")
		.setOnPreferenceClickListener(new OpenCodecsListener(this));

		// Security Settings
		getPreferenceScreen()
		.findPreference("security_settings")
		.setOnPreferenceClickListener(
				new OpenSecurityListener(this));

		//Network Settings
		getPreferenceScreen().findPreference("network_settings")
		.setOnPreferenceClickListener(new OpenNetworkScreenListener(this));

		//Mobility Settings
		getPreferenceScreen().findPreference("mobility_settings")
		.setOnPreferenceClickListener(new OpenMobilityScreenListener(this));

		//Device Config Settings
		getPreferenceScreen().findPreference("device_config_settings")
		.setOnPreferenceClickListener(new OpenDeviceConfigScreenListener(this));

		// IMS Security Settings
		final CheckBoxPreference ims_sec = (CheckBoxPreference) getPreferenceScreen().findPreference("ims_security");
		// The checkbox state comes from NgnSettings rather than from the preference's own
		// persisted value, defaulting to unchecked.
		ims_sec.setChecked(settings.getBoolean(ConfigKeys.IMS_SECURITY,false));
		ims_sec.setOnPreferenceChangeListener(imsSecurityListener);
		ims_sec.setOnPreferenceClickListener(new EngBooleanFlagClickListenerJ(this, ims_sec)); 

		//Identity Settings
		getPreferenceScreen()
		.findPreference("account_settings")
		.setOnPreferenceClickListener(
				new OpenIdentityScreenListener(this));
		
		//MMS over WiFi settings
		getPreferenceScreen()
		.findPreference("mmsWifiSettings")
		.setOnPreferenceClickListener(
				new OpenWiFiMmsScreenListener(this));

		// Use 3G/Edge settings
		final CheckBoxPreference data_pref = (CheckBoxPreference) getPreferenceScreen().findPreference("use_3g");
		// Unlike most flags on this screen, USE_3G defaults to checked when unset.
		data_pref.setChecked(settings.getBoolean(ConfigKeys.USE_3G, true));	
		data_pref.setOnPreferenceChangeListener(use3gListener);	
		data_pref.setOnPreferenceClickListener(new EngBooleanFlagClickListenerK(this, data_pref)); 

		// Enhanced Service Settings
		Preference enhancedServicePref = getPreferenceScreen().findPreference("enhanced_service_settings");

		DebugLog.logInfo("SmartChat:ScreenEngMenu","Enter setLogLevel");
		// Get preferences
		int logLevel = Engine.initMediaStack().getSettings().getInt(ConfigKeys.LOG_LEVEL, 3);
		DebugLog.logDebug("SmartChat:ScreenEngMenu","logLevel : " + logLevel);
		// Map options 
		if (logLevel == DebugLog.verboseLevel) {
			logLevel = 3;
		}
		else if (logLevel  == DebugLog.debugLevel) {
			logLevel = 1;
		}
		else if(logLevel  == DebugLog.infoLevel) {
			logLevel = 2;
		}
		else if(logLevel==DebugLog.errorLevel) {
			logLevel = 0;
		}
		else{
			logLevel = -1;
		}
		DebugLog.logInfo("SmartChat:ScreenEngMenu","Exit  setLogLevel : " + logLevel);
		enhancedServicePref.setDefaultValue(logLevel);

		enhancedServicePref
		.setOnPreferenceClickListener(new OpenEnhancedCallingListener(this));

		//Activation Settings
		CheckBoxPreference serviceActivationPref = (CheckBoxPreference) getPreferenceScreen().findPreference("activation_settings");
		// The activation box reflects ServiceActivationUtil, not a value in NgnSettings.
		boolean serviceActive = ServiceActivationUtil.isServiceActive(this);
		serviceActivationPref.setChecked( serviceActive );	
		serviceActivationPref.setOnPreferenceClickListener(
				new ActivationClickListener(this, serviceActivationPref));

		PreferenceScreen root1 = getPreferenceScreen();
	
		Preference mmi_cmd_routing = getPreferenceScreen().findPreference("mmi_cmd_routing");
		mmi_cmd_routing.setOnPreferenceClickListener(new ReturnClickListener(this));

		Preference ussd_cmd_routing = getPreferenceScreen().findPreference("ussd_cmd_routing");
		ussd_cmd_routing.setOnPreferenceClickListener(new SecondClickListener(this));

		Preference suppserv_cmd_routing = getPreferenceScreen().findPreference("suppserv_cmd_routing");
		suppserv_cmd_routing.setOnPreferenceClickListener(new ThirdClickListener(this));
		// The MMI routing entry is taken off the screen after its listener is set, while the USSD
		// and supplementary-service entries stay.
		root1.removePreference(mmi_cmd_routing);
		
		mmiRoveoutTime = (EditTextPreference)getPreferenceScreen().findPreference("mmi_cmd_roveout_time");
		// Accepts digits with an optional sign; a negative value still reaches
		// onSharedPreferenceChanged, where the range check rejects it.
		mmiRoveoutTime.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		watchTextChanges(mmiRoveoutTime.getEditText());
		// Load the mmi command roveout time from the engine configurations
		mmiRoveoutTime.setText(Integer.toString(settings.getInt(ConfigKeys.MMI_CMD_ROVEOUT_TIME,
				60)) );
		
		Preference log_settings = getPreferenceScreen().findPreference("log_level_settings");
		log_settings.setOnPreferenceClickListener(new FirstClickListener(this));

		//Keep the activation checkbox enabled only while it is checked
		if(serviceActivationPref.isChecked())
			serviceActivationPref.setEnabled(true);
		else
			serviceActivationPref.setEnabled(false);
		
		
		Preference MMFr_log_settings = getPreferenceScreen().findPreference("MMFr_log_level_settings");
		MMFr_log_settings.setOnPreferenceClickListener(new SecondaryClickListener(this));

		EditTextPreference smart_chat_db = (EditTextPreference) getPreferenceScreen().findPreference("smart_chat_db_pull");
		watchTextChanges(smart_chat_db.getEditText());
		String dbPullPath = settings.getString(ConfigKeys.DB_PULL_PATH, "//sdcard//Download//smartchat.db");
		smart_chat_db.setText(dbPullPath);
		smart_chat_db.setOnPreferenceChangeListener(new DbPullListener(this));

		activeRefreshTimer = (EditTextPreference)getPreferenceScreen().findPreference("active_refresh_timer");
		// The field shows the stored timer (30, the smallest value the change handler accepts, if none).
		activeRefreshTimer.setText(String.valueOf(settings.getInt(ConfigKeys.ACTIVE_REFRESH_TIMER, 30)));

		// Ignore Android airplane mode
		final CheckBoxPreference ignoreAndroidPLPMode = (CheckBoxPreference) getPreferenceScreen().findPreference("ignore_airplane_mode");
		// Defaults to checked when unset.
		ignoreAndroidPLPMode.setChecked(settings.getBoolean(ConfigKeys.IGNORE_AIRPLANE_MODE, true));
		ignoreAndroidPLPMode.setOnPreferenceClickListener(new SettingCheckListener(this, ignoreAndroidPLPMode)); 

		//Number of 3-Way-Calls
		final CheckBoxPreference threeWayPref = (CheckBoxPreference) getPreferenceScreen().findPreference("ir92_3wc");
		// These flags are stored as strings; only "true" in any letter case checks the box, so a
		// missing key or any other text leaves it unchecked.
		String number3WC = settings.getString(ConfigKeys.IR92_3WC, "false");
		if (number3WC.equalsIgnoreCase("true")) {
			threeWayPref.setChecked(true);
		} else {
			threeWayPref.setChecked(false);
		}
		threeWayPref.setOnPreferenceClickListener(new  SettingBooleanListener(this, threeWayPref)); 

		//Sonus Sbc Pref
		final CheckBoxPreference sonusSbcPref = (CheckBoxPreference) getPreferenceScreen().findPreference("SONUS_SBC");
		// Same string-flag rule as the 3-way-call flag above.
		String sonusSbcPrefString = settings.getString(ConfigKeys.SONUS_SBC, "false");
		if (sonusSbcPrefString.equalsIgnoreCase("true")) {
			sonusSbcPref.setChecked(true);
		} else {
			sonusSbcPref.setChecked(false);
		}
		sonusSbcPref.setOnPreferenceClickListener(new EngStringFlagClickListenerA(this, sonusSbcPref)); 

		//PsToPS pref
		final CheckBoxPreference psToPsPref = (CheckBoxPreference) getPreferenceScreen().findPreference("PStoPSHOSupported");
		String psPsString = settings.getString(ConfigKeys.PS_TO_PS_HO_SUPPORTED, "false");
		if (psPsString.equalsIgnoreCase("true")) {
			psToPsPref.setChecked(true);
		} else {
			psToPsPref.setChecked(false);
		}
		psToPsPref.setOnPreferenceClickListener(new EngStringFlagClickListenerB(this, psToPsPref)); 

		//is ViDeo Ecall support pref
		final CheckBoxPreference ECallPref = (CheckBoxPreference) getPreferenceScreen().findPreference("ISVIDEOECALLNABLED");
		String ECallprefString = settings.getString(ConfigKeys.VIDEO_ECALL_ENABLED, "false");
		if (ECallprefString.equalsIgnoreCase("true")) {
			ECallPref.setChecked(true);
		} else {
			ECallPref.setChecked(false);
		}
		ECallPref.setOnPreferenceClickListener(new EngStringFlagClickListenerC(this, ECallPref)); 
		
		//Call Waiting time
		callWaitingTimer = (EditTextPreference)getPreferenceScreen().findPreference("call_waiting_timer");
		// 30 matches the fallback that onSharedPreferenceChanged restores after a rejected entry
		// and lies inside its 10..60 range.
		final int defaultCallWaitingTime = 30;
		int callWaitingTime;
		callWaitingTime = settings.getInt(ConfigKeys.CALL_WAITING_TIMER, defaultCallWaitingTime);
		callWaitingTimer.setText(callWaitingTime + "");

		roveoutSmsAddress = (EditTextPreference)getPreferenceScreen().findPreference("roveout_sms_address");
		String roveoutSmsAddressStr = settings.getString(ConfigKeys.ROVEOUT_SMS_ADDRESS, ConfigKeys.DEFAULT_ROVEOUT_SMS_ADDRESS);
		DebugLog.logDebug("SmartChat:ScreenEngMenu","RoveOut SMS Address  : " + roveoutSmsAddressStr);
		roveoutSmsAddress.setText(roveoutSmsAddressStr);

		logSize = (EditTextPreference)getPreferenceScreen().findPreference("logsize");
		int size = settings.getInt(ConfigKeys.LOG_SIZE,ConfigKeys.DEFAULT_LOG_SIZE);
		DebugLog.logDebug("SmartChat:ScreenEngMenu","LogSize  : " + size);
		logSize.setText(size+"");
		
		Preference debugSettings = getPreferenceScreen().findPreference("debug_settings");
		// The summary reads true or false according to whether the installed app carries the
		// debuggable flag.
		boolean debugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		debugSettings.setSummary(""+debugMode);
		
		secondaryImsi = (EditTextPreference)getPreferenceScreen().findPreference("secondaryimsi");
		// An empty string when unset, so this lookup never hands null to the field.
		String secondaryIMSIValue = settings.getString(ConfigKeys.SECONDARY_IMSI, "");
		DebugLog.logDebug("SmartChat:ScreenEngMenu","secondaryImsi  : " + secondaryIMSIValue);
		secondaryImsi.setText(secondaryIMSIValue);

	}

	/**
	 * Instance initializers run at construction, before onCreate, so these listeners exist when
	 * onCreate attaches them; each one is given this activity.
	 */
	final private Preference.OnPreferenceChangeListener use3gListener = new RefreshOnPrefChangeListenerA(this);
	final private Preference.OnPreferenceChangeListener sipDebugListener = new RefreshOnPrefChangeListenerB(this);
	final private Preference.OnPreferenceChangeListener wifiListener = new RefreshOnPrefChangeListenerC(this);
	final private Preference.OnPreferenceChangeListener imsSecurityListener = new RefreshOnPrefChangeListenerD(this);


	@Override
	protected void onDestroy() {
		// Undoes the registration made in onCreate, so the preference store no longer calls back
		// into a destroyed activity.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// One reset per pause covers all changes flagged since the last one; clearing the flag
		// stops a repeat reset on the next pause.
		if(settingsChanged) {
			settings.reset();
			settingsChanged = false;
		}
		super.onPause();
	}

	/**
	 * Declared after the methods but assigned during construction, before onCreate runs; onCreate,
	 * onPause and onSharedPreferenceChanged all use this one store.
	 */
	final NgnSettings settings = Engine.initMediaStack().getSettings();
	final NgnRegistrationControl registration = Engine.initMediaStack().getRegistrationService();

	/**
	 * Invoked when the controlling activity is resumed.
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		DebugLog.logInfo("SmartChat:ScreenEngMenu","Enter onSharedPreferenceChanged");

		// The two timers and the roveout time match their key exactly, while the later branches
		// match any key that contains their text.
		if(key.equals("active_refresh_timer")) {
			// Unparseable text gives 0, which fails the check; for example "45" is stored, while
			// "20" or "abc" only shows the alert.
			int value = StringUtils.parseInt(activeRefreshTimer.getText(), 0);
			DebugLog.logInfo("SmartChat:ScreenEngMenu","onPreferenceClick for ACTIVE_REFRESH_TIMER :" + value);
			if(value >= 30) {
				settings.putInt(ConfigKeys.ACTIVE_REFRESH_TIMER, Integer.parseInt(activeRefreshTimer.getText()));
				settings.reset();

			} else {
				new AlertDialog.Builder(this).setTitle(R.string.EngMenu_ActiveRefreshTimer)
						.setMessage(R.string.WrongValueMsg)
						.setPositiveButton(R.string.Button_OK, null)
						.show();				
			}
		}

		else if(key.equals("call_waiting_timer")) {
			int value = 0;
			// Only digits and plus signs get parsed; anything else keeps value at 0, which is then
			// rejected.
			if ( callWaitingTimer.getText().matches("^[+0-9]+$" ) ) { 
				value = StringUtils.parseInt(callWaitingTimer.getText(), 0);
			}
			DebugLog.logInfo("SmartChat:ScreenEngMenu","onPreferenceClick for CALL_WAITING_TIME : " + value);	

			// The range is 10..60 inclusive: "45" is stored, while "5" or "61" puts the stored
			// value (30 if none) back into the field and shows the allowed range.
			if(value >= 10 && value <= 60) {
				DebugLog.logInfo("SmartChat:ScreenEngMenu","callWaitingTime : " + value);
				settings.putInt(ConfigKeys.CALL_WAITING_TIMER, value);
				settings.reset();
			} else { 
				int callWaitingTimerValue = settings.getInt(ConfigKeys.CALL_WAITING_TIMER, 30);
				callWaitingTimer.setText(callWaitingTimerValue + "");
				new AlertDialog.Builder(this).setTitle(callWaitingTimer.getTitle())
						.setMessage(getString(R.string.EngMenu_CallWaitingWrongValue, "10 to 60"))
						.setPositiveButton(R.string.Button_OK, null)
						.show();		 	
			}

		}

		else if (key.equals("mmi_cmd_roveout_time") ) {
			// An empty entry is rejected before any parsing, and the stored value (60 if none) is
			// put back.
			if( mmiRoveoutTime.getText().equals("")) {
				mmiRoveoutTime.setText(Integer.toString(settings.getInt(ConfigKeys.MMI_CMD_ROVEOUT_TIME, 60)));
				new AlertDialog.Builder(this).setTitle(R.string.menuMmiCmdRoutingSettings)
						.setMessage(R.string.MmiRoveoutTimeWrongValueMsg)
						.setPositiveButton(R.string.Button_OK, null)
						.show();
			} else {
				// -1 survives a failed parse and lies below MMI_CMD_ROVE_OUT_MIN, so bad text
				// falls through to the range alert below.
				int value = -1;  
				try {
					value = Integer.parseInt(mmiRoveoutTime.getText());
				} catch (NumberFormatException ex) {
					//Note: No need to parse this exception, will be handled below
					mmiRoveoutTime.setText(Integer.toString(settings.getInt(ConfigKeys.MMI_CMD_ROVEOUT_TIME, 60)));
					DebugLog.logInfo("SmartChat:ScreenEngMenu", "onPreferenceClick received NumberFormatException");
				}

				DebugLog.logDebug("SmartChat:ScreenEngMenu","Mmi cmd Rove out time : " + value);
				// Validate the mmi cmd roveout time entered by the user
				if ( value < MMI_CMD_ROVE_OUT_MIN || value > MMI_CMD_ROVE_OUT_MAX ) {
					mmiRoveoutTime.setText(Integer.toString(settings.getInt(ConfigKeys.MMI_CMD_ROVEOUT_TIME, 60)));
					new AlertDialog.Builder(this).setTitle(R.string.menuMmiCmdRoutingSettings)
							.setMessage(R.string.MmiRoveoutTimeWrongValueMsg)
							.setPositiveButton(R.string.Button_OK, null)
							.show();
				} else {
					settings.putInt(ConfigKeys.MMI_CMD_ROVEOUT_TIME, value);
					settings.reset();
				}	
			}
		}
		else if (key.contains("roveout_sms_address")){
			// Looked up again rather than relying on the field set in onCreate; the text is stored
			// as typed, without checks.
			roveoutSmsAddress = (EditTextPreference)getPreferenceScreen().findPreference("roveout_sms_address");
			String rovoutSmsAddress = roveoutSmsAddress.getText();
			DebugLog.logDebug("SmartChat:ScreenEngMenu","RoveOut SMS Address  : " + rovoutSmsAddress);
			settings.putString(ConfigKeys.ROVEOUT_SMS_ADDRESS, rovoutSmsAddress);
			settings.reset();
		}
		else if (key.contains("analytics_key")){
			analyticsKey = (EditTextPreference)getPreferenceScreen().findPreference("analytics_key");
			String key_val = analyticsKey.getText();
			// The key itself is never logged, only whether it is null.
			DebugLog.logInfo("SmartChat:ScreenEngMenu","ANALYTICS_KEY  : " + (key_val == null ? "null" : "****"));
			settings.putString(ConfigKeys.ANALYTICS_KEY, key_val);
			settings.reset();
			// Reads the value back after reset() to log whether the write is visible.
			DebugLog.logInfo("SmartChat:ScreenEngMenu","ANALYTICS_KEY  : " + (key_val == null ? "null" : "****") + "----" + (settings.getString(ConfigKeys.ANALYTICS_KEY, null) == null ? "null" : "****"));
		}
		else if (key.contains("logsize")){
			logSize = (EditTextPreference)getPreferenceScreen().findPreference("logsize");
			int size;
			try {
				size = Integer.parseInt(logSize.getText());
			} catch (NumberFormatException ex) {
				logSize.setText(settings.getInt(ConfigKeys.LOG_SIZE, ConfigKeys.DEFAULT_LOG_SIZE) + "");
				return;
			}
			DebugLog.logInfo("SmartChat:ScreenEngMenu","LogSize  : " + size);
			settings.putInt(ConfigKeys.LOG_SIZE, size);
			settings.reset();
			DebugLog.logInfo("SmartChat:ScreenEngMenu","LOGSIZE  : " + size + "----" + settings.getInt(ConfigKeys.LOG_SIZE, 0));
		}else if (key.contains("secondaryimsi")){
			secondaryImsi = (EditTextPreference)getPreferenceScreen().findPreference("secondaryimsi");
			String secondaryIMSIValue = secondaryImsi.getText();
			DebugLog.logInfo("SmartChat:ScreenEngMenu","secondaryImsi  : " + secondaryIMSIValue);
			settings.putString(ConfigKeys.SECONDARY_IMSI, secondaryIMSIValue);
			settings.reset();
			// Reads the value back after reset() so the log shows what the store now holds.
			DebugLog.logInfo("SmartChat:ScreenEngMenu","secondaryImsi after write : " + settings.getString(ConfigKeys.SECONDARY_IMSI, ""));
		}

	}

	/**
	 * Inclusive bounds for the MMI roveout time that onSharedPreferenceChanged checks.
	 */
	private static final int MMI_CMD_ROVE_OUT_MIN = 30;
	private static final int MMI_CMD_ROVE_OUT_MAX = 180;
}
