package com.ixvolia.ello.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * Settings screen for handover options. It covers the roaming checkbox, the automatic handover
 * checkbox and its sensitivity dialog, and every value is read from and written to NgnSettings.
 */
public class HOSettingsScreen extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Values of ConfigKeys.ROAMING_AUTH handled in onResume. Any other value leaves the home
	 * options row as the layout defines it.
	 */
	private final int stateNoDisplayAllowed = 0;
	private final int stateNoDisplayDisallowed = 1;
	private final int stateDisplayDisabled = 2;
	private final int stateDisplayEnabled = 3;

	SwitchCompat mWifiCallingToggle;
	private CoordinatorLayout coordinatorLayout;

	private final View.OnTouchListener touchListener = new TouchListenerRefresh(this);

	RadioButton highRadioButton;
	RadioButton mediumRadioButton;
	RadioButton lowRadioButton;
	AlertDialog sensitivityDialog = null;

	private NgnSettings settings = null;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		DebugLog.logInfo("SmartChat:HOSettingsScreen", "onCreate");
		// Window features must be requested before content is added, so this stays ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setTheme(R.style.ThemeBlack);
		setContentView(R.layout.ho_settings_screen);

		// Cached here for onResume, onClick and the sensitivity methods, which rely on onCreate
		// having run first.
		settings = Engine.initMediaStack().getSettings();

		// The result is not used.
		CarrierRules.getInstance().isCarrierSupported();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.settings_account_ho_text));
		initView();
	}

	private void initView()
	{
		DebugLog.logDebug("SmartChat:HOSettingsScreen", "Enter initView");
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
		CheckBox homeOptionsChkBox = (CheckBox) findViewById(R.id.home_options_checkbox);
		homeOptionsChkBox.setOnClickListener(this);

		CheckBox autoHandoverCB = (CheckBox) findViewById(R.id.auto_handover_option_checkbox);
		LinearLayout autoHandoverOptionsLayout = (LinearLayout) findViewById(R.id.auto_handover_option_container);

		// This only decides whether the container is shown. onResume separately hides the
		// individual rows unless the mode equals toneEnabled.
		int callState = Engine.initMediaStack().getSettings().getInt(ConfigKeys.HANDOVER_MODE, 0);
		if((callState == AvCallManager.defaultCallState)||(callState == AvCallManager.stateNone))
		{
			DebugLog.logDebug("SmartChat:HOSettingsScreen", "HO Settings disabled/manual");
			autoHandoverOptionsLayout.setVisibility(View.GONE);
		}
		else {
			DebugLog.logDebug("SmartChat:HOSettingsScreen", "HO Settings automatic");
			autoHandoverOptionsLayout.setVisibility(View.VISIBLE);
		}

		// The Wi-Fi calling row is always hidden
		RelativeLayout wifiCallingSettingsLayout = (RelativeLayout) findViewById(R.id.enable_wifi_calling_toggle);
		CarrierRules.getInstance().isCarrierSupported();
		// Hidden whatever the carrier check above returns.
		wifiCallingSettingsLayout.setVisibility(View.GONE);
		autoHandoverCB.setOnClickListener(this);

		LinearLayout sensitivityPopup = (LinearLayout) findViewById(R.id.handover_sensitivity_id);
		sensitivityPopup.setOnTouchListener(new SensitivityTouchListener(this));

        com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(R.color.status_bar));
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		DebugLog.logDebug("SmartChat:HOSettingsScreen", "onCreateOptionsMenu");
		CarrierRules.getInstance().isCarrierSupported();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean mReturnValue = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				DebugLog.logInfo("SmartChat:HOSettingsScreen", "home");
				finish();
				break;
			default:
				mReturnValue = super.onOptionsItemSelected(item);
				break;
		}
		return mReturnValue;
	}

	@Override
	protected void onResume()
	{
		// Every value is re-read on each resume, so the screen matches the stored settings after
		// returning from elsewhere.
		int roamingAuth = settings.getInt(ConfigKeys.ROAMING_AUTH, 0);
		DebugLog.logDebug("SmartChat:HOSettingsScreen", "roamingAuth is: " + roamingAuth);
		RelativeLayout homeOptionsContainer = (RelativeLayout) findViewById(R.id.home_options_container);
		CheckBox homeOptionsChkBox = (CheckBox) findViewById(R.id.home_options_checkbox);
		switch (roamingAuth)
		{
			case stateNoDisplayAllowed:
				DebugLog.logDebug("SmartChat:HOSettingsScreen", "inside HO_NO_DISPLAY_BUT_ALLOWED ");
				homeOptionsContainer.setVisibility(View.GONE);
				break;

			case stateNoDisplayDisallowed:
				DebugLog.logDebug("SmartChat:HOSettingsScreen", "inside HO_NO_DISPLAY_BUT_DISALLOWED ");
				homeOptionsContainer.setVisibility(View.GONE);
				break;

			// Shown but locked and unchecked. The stored ROAMING_ENABLED value is not consulted in
			// this state.
			case stateDisplayDisabled:
				DebugLog.logDebug("SmartChat:HOSettingsScreen", "inside HO_DISPLAY_BUT_DISABLED ");
				homeOptionsContainer.setVisibility(View.VISIBLE);
				homeOptionsChkBox.setChecked(false);
				homeOptionsContainer.setEnabled(false);
				homeOptionsChkBox.setEnabled(false);
				break;

			// Only this state reflects the stored ROAMING_ENABLED value, which defaults to
			// unchecked.
			case stateDisplayEnabled:
				DebugLog.logDebug("SmartChat:HOSettingsScreen", "inside HO_DISPLAY_AND_ENABLED_UNCHECKED_BY_DEFAULT ");
				boolean isCheckBoxChecked = settings.getBoolean(ConfigKeys.ROAMING_ENABLED, false);
				DebugLog.logDebug("SmartChat:HOSettingsScreen", "roaming CB checked = " + isCheckBoxChecked);
				homeOptionsContainer.setVisibility(View.VISIBLE);
				homeOptionsContainer.setEnabled(true);
				homeOptionsChkBox.setChecked(isCheckBoxChecked);
				break;
		}

		// The auto handover row, its arrow icon and the sensitivity row are shown only when
		// HANDOVER_MODE equals toneEnabled.
		int callState = settings.getInt(ConfigKeys.HANDOVER_MODE, 0);
		int visibility = View.GONE;
		if(callState == AvCallManager.toneEnabled)
		{
			visibility = View.VISIBLE;
		}

		RelativeLayout autoHandoverOptionsContainer = (RelativeLayout) findViewById(R.id.auto_handover_option_row);
		autoHandoverOptionsContainer.setVisibility(visibility);

		ImageView autoHandoverForwardImageView = (ImageView) findViewById(R.id.handover_imageview_id);
		autoHandoverForwardImageView.setVisibility(visibility);

		LinearLayout  sensitivityPopup = (LinearLayout) findViewById(R.id.handover_sensitivity_id);
		sensitivityPopup.setVisibility(visibility);

		autoHandoverForwardImageView = (ImageView) findViewById(R.id.handover_imageview_id);
		autoHandoverForwardImageView.setVisibility(visibility);

		if(visibility == View.GONE)
		{
			DebugLog.logDebug("SmartChat:HOSettingsScreen", "auto ho related fields are hidden. returning.");
		}
		else {
			DebugLog.logDebug("SmartChat:HOSettingsScreen", "auto ho related fields are visible. setting values.");
			// Always true in this branch, since it runs only when callState equals toneEnabled. An
			// unsaved AUTO_HANDOVER_ENABLED therefore shows as checked.
			boolean prev_value = callState == AvCallManager.toneEnabled;
			boolean autoHandoverCBchecked = settings.getBoolean(ConfigKeys.AUTO_HANDOVER_ENABLED, prev_value);

			CheckBox autoHandoverCB = (CheckBox) findViewById(R.id.auto_handover_option_checkbox);
			autoHandoverCB.setChecked(autoHandoverCBchecked);

			// The label reads the checkbox, so the checkbox must be set before this call.
			updateSensitivityLabel();
		}


		// The whole Wi-Fi calling block is skipped while the toggle is null.
		if (mWifiCallingToggle != null) {
			boolean isWifiCallingSupported = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.WIFI_CALLING_SUPPORTED, false);
			boolean wifiCallingSettingsPrefs =  Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.WIFI_CALLING_ENABLED, false);
			DebugLog.logDebug("SmartChat:HOSettingsScreen", "updateWifiSettings :  isWifiCallingSupported : " + isWifiCallingSupported);
			if (wifiCallingSettingsPrefs) {
				mWifiCallingToggle.setChecked(true);
			} else {
				mWifiCallingToggle.setChecked(false);
			}
			// In the pull-back flow, checked also requires KitKat or later and being the default
			// SMS app. This overrides the plain preference set just above.
			if (RegistrationRulesUtil.isPullBackEnabled() /*pullback flow*/) {
				if((wifiCallingSettingsPrefs) && (AppUtils.isKitKatOrLater()  && AppUtils.isDefaultSmsApp())){
					if (mWifiCallingToggle != null) {
						mWifiCallingToggle.setChecked(true);
					}
				}else{
					if (mWifiCallingToggle != null) {
						mWifiCallingToggle.setChecked(false);
					}
				}
			}
			wifiCallingSettingsPrefs =  Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.WIFI_CALLING_ENABLED, false);

			DebugLog.logDebug("SmartChat:HOSettingsScreen", "updateCheckBoxForWiFiCalling : wifiCallingSettingsPrefs : " + wifiCallingSettingsPrefs + " isWifiCallingSupported : " + Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.WIFI_CALLING_SUPPORTED, false));
			if (mWifiCallingToggle != null) {
				// With IP calling enabled the toggle is hidden and no listener is attached.
				if (FeaturesUtil.isIPCallingEnabled()) {
					mWifiCallingToggle.setVisibility(View.GONE);
					DebugLog.logDebug("SmartChat:HOSettingsScreen", "IPCalling is enabled. So, hiding the toggle button");
				} else {

					mWifiCallingToggle.setVisibility(View.VISIBLE);

					if (wifiCallingSettingsPrefs) {
						mWifiCallingToggle.setChecked(true);
						//During a call,disable the toggle button
						if(AvCallManager.isActiveSession2())
						{
							mWifiCallingToggle.setEnabled(false);
						}
						else
						{
							mWifiCallingToggle.setEnabled(true);
						}
					} else {
						mWifiCallingToggle.setChecked(false);
					}

					if (RegistrationRulesUtil.isPullBackEnabled() /*pullback flow*/) {
						if((wifiCallingSettingsPrefs) && ((AppUtils.isKitKatOrLater()  && AppUtils.isDefaultSmsApp()) || (AppUtils.isJellyBeanOrLater()))){
							if (mWifiCallingToggle != null) {
								mWifiCallingToggle.setChecked(true);
							}
						}else{
							if (mWifiCallingToggle != null) {
								mWifiCallingToggle.setChecked(false);
							}
						}
					}

					// Replaced on every resume once the checked state has been set.
					mWifiCallingToggle.setOnCheckedChangeListener(new WifiCallingCheckListener(this));
				}
			} else {
				DebugLog.logDebug("SmartChat:HOSettingsScreen", "enableWifiCallingToggleBtn == null");
			}
		}

		// Applied last, so in the pull-back flow this decides the final checked state of the
		// toggle.
		if (RegistrationRulesUtil.isPullBackEnabled()) /*pullback flow*/ {
			boolean wifiCallingSettingsPrefs = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.WIFI_CALLING_ENABLED, false);
			if ((wifiCallingSettingsPrefs) && (((AppUtils.isKitKatOrLater()) && (AppUtils.isDefaultSmsApp())))) {
				if (mWifiCallingToggle != null) {
					mWifiCallingToggle.setChecked(true);
				}
			} else {
				if (mWifiCallingToggle != null) {
					mWifiCallingToggle.setChecked(false);
				}
			}
		}

		// Called only after all views have been populated.
		super.onResume();
	}

	/**
	 * Shows the disabled text whenever automatic handover is unchecked, whatever level is stored.
	 * A stored level other than -5, 0 or 5 leaves the label text unchanged.
	 */
	final void updateSensitivityLabel()
	{
		TextView sensitivityLabelTV = (TextView) findViewById(R.id.handover_sensitivity_label);
		CheckBox autoHandoverCB = (CheckBox) findViewById(R.id.auto_handover_option_checkbox);
		boolean autoHandoverCBChecked = autoHandoverCB.isChecked();
		if(!autoHandoverCBChecked)
		{
			DebugLog.logDebug("SmartChat:HOSettingsScreen", "HO Automatic is not enabled. So, sensitivity is not enabled. returning");
			sensitivityLabelTV.setText(R.string.ho_scrn_mode_disabled);
			return;
		}
		int level = settings.getInt(ConfigKeys.HANDOVER_SENSITIVITY, 0);
		switch(level)
		{
			case -5:
				sensitivityLabelTV.setText(R.string.ho_scrn_mode_low);
				break;

			case 0:
				sensitivityLabelTV.setText(R.string.ho_scrn_mode_medium);
				break;

			case 5:
				sensitivityLabelTV.setText(R.string.ho_scrn_mode_high);
				break;
		}
	}

	/**
	 * Only -5 (low), 0 (medium) and 5 (high) are stored. Any other value is stored as 0, for
	 * example 3 becomes medium. Each write is followed by settings.reset(), as in onClick.
	 */
	final void saveSensitivityLevel(int level)
	{
		DebugLog.logDebug("SmartChat:HOSettingsScreen", "Enter saveSensitivityLevel is called with level = " + level);
		if((level == 5)||(level == 0)||(level == -5)) {
			settings.putInt(ConfigKeys.HANDOVER_SENSITIVITY, level);
		}
		else
		{
			DebugLog.logDebug("SmartChat:HOSettingsScreen", "Why saveSensitivityLevel is called with wrong level = " + level);
			settings.putInt(ConfigKeys.HANDOVER_SENSITIVITY, 0);
		}
		settings.reset();
	}

	// Maps a touched row or radio button of the sensitivity dialog to a level
	final void handleRbSet(int resId)
	{
		DebugLog.logDebug("SmartChat:HOSettingsScreen", "enter handleRbSet ");
		// The row and its radio button map to the same level. An unknown id saves nothing.
		switch(resId)
		{
			case R.id.high_level_id:
			case R.id.high_level_radio_id:
				DebugLog.logDebug("SmartChat:HOSettingsScreen", "sensitivity is high");
				saveSensitivityLevel(5);
				break;
			case R.id.medium_level_id:
			case R.id.medium_level_radio_id:
				DebugLog.logDebug("SmartChat:HOSettingsScreen", "sensitivity is medium");
				saveSensitivityLevel(0);
				break;
			case R.id.low_level_id:
			case R.id.low_level_radio_id:
				DebugLog.logDebug("SmartChat:HOSettingsScreen", "sensitivity is low");
				saveSensitivityLevel(-5);
				break;
			default:
				DebugLog.logDebug("SmartChat:HOSettingsScreen", "in default with resId = " + resId);
				break;
		}
	}

	/**
	 * Static, so it can run without an instance. DEFAULT_APP_SELECTED is written and reset before
	 * applyDefaultAppSelection. DEFAULT_APP_CHECK_DONE is written afterwards with no reset
	 * following it.
	 */
	static void defaultAppSelected()
	{
		DebugLog.logInfo("SmartChat:HOSettingsScreen", "defaultAppSelected : isDefaultAppSelected : true");
		Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.DEFAULT_APP_SELECTED, true);
		Engine.initMediaStack().getSettings().reset();
		AppUtils.applyDefaultAppSelection();
		Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.DEFAULT_APP_CHECK_DONE, true);
	}

	/**
	 * Needs the three radio button fields taken from the dialog layout. A stored level other than
	 * 5, 0 or -5 leaves the buttons as inflated.
	 */
	final void syncRadioButtons()
	{
		final int level = settings.getInt(ConfigKeys.HANDOVER_SENSITIVITY, 0);
		findViewById(R.id.handover_sensitivity_label);
		switch(level)
		{
			case 5:
				highRadioButton.setChecked(true);
				mediumRadioButton.setChecked(false);
				lowRadioButton.setChecked(false);
				break;
			case 0:
				highRadioButton.setChecked(false);
				mediumRadioButton.setChecked(true);
				lowRadioButton.setChecked(false);

				break;
			case -5:
				highRadioButton.setChecked(false);
				mediumRadioButton.setChecked(false);
				lowRadioButton.setChecked(true);
				break;
		}
	}

	/**
	 * Each checkbox writes its new state as soon as it is clicked.
	 */
	@Override
	public void onClick(View v)
	{
		DebugLog.logDebug("SmartChat:HOSettingsScreen", "inside onClick");
		switch (v.getId())
		{
			case R.id.home_options_checkbox:
				CheckBox c = (CheckBox) findViewById(R.id.home_options_checkbox);
				boolean state_disp_enab = c.isChecked();
				settings.putBoolean(ConfigKeys.ROAMING_ENABLED, state_disp_enab);
				settings.reset();
				break;
			case R.id.auto_handover_option_checkbox:
				CheckBox autoHandoverCB = (CheckBox) findViewById(R.id.auto_handover_option_checkbox);
				boolean autoHandoverCBChecked = autoHandoverCB.isChecked();
				settings.putBoolean(ConfigKeys.AUTO_HANDOVER_ENABLED, autoHandoverCBChecked);
				settings.reset();
				// Refreshed after saving, so the label follows the new checkbox state.
				updateSensitivityLabel();
				break;
			default:
				DebugLog.logDebug("SmartChat:HOSettingsScreen", "Why Am I hear in onClick id = " + v.getId());
		}
	}

	protected final void showSnackbar() {
		String titleStr = getString(R.string.call_manager);
		titleStr = String.format(getResources().getString(R.string.call_manager_message), titleStr);
		titleStr = String.format(titleStr);
		// Anchored to the layout found in initView. The action is handled by
		// HOSettingsAccessClickListener.
		Snackbar snackbar = Snackbar
				.make(coordinatorLayout, titleStr, Snackbar.LENGTH_SHORT)
				.setAction(R.string.settings, new HOSettingsAccessClickListener(this));

		snackbar.setActionTextColor(Color.YELLOW);
		View sbView = snackbar.getView();
		TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
		textView.setTextColor(getResources().getColor(R.color.dark_white));
		snackbar.show();
	}

	/**
	 * Opens only while automatic handover is checked. Each call inflates a new layout and replaces
	 * sensitivityDialog, so dismissSensitivityDialog reaches only the latest dialog.
	 */
	public final void showHandoverSensitivityDialog()
	{
		DebugLog.logInfo("SmartChat:HOSettingsScreen", "showHandoverSensitivityDialog()");
		CheckBox autoHandoverCB = (CheckBox) findViewById(R.id.auto_handover_option_checkbox);
		boolean autoHandoverCBChecked = autoHandoverCB.isChecked();
		if(!autoHandoverCBChecked)
		{
			DebugLog.logDebug("SmartChat:HOSettingsScreen", "HO Automatic is not enabled. So, sensitivity is not enabled. returning");
			return;
		}

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DebugLog.logDebug("SmartChat:HOSettingsScreen", "inflator : " + inflater);
		View dialogLayout = inflater.inflate(R.layout.sensitivitydialog, null);
		highRadioButton = (RadioButton) dialogLayout.findViewById(R.id.high_level_radio_id);
		highRadioButton.setOnTouchListener(touchListener);
		RelativeLayout high = (RelativeLayout) dialogLayout.findViewById(R.id.high_level_id);
		high.setOnTouchListener(touchListener);

		mediumRadioButton = (RadioButton) dialogLayout.findViewById(R.id.medium_level_radio_id);
		mediumRadioButton.setOnTouchListener(touchListener);
		RelativeLayout medium = (RelativeLayout) dialogLayout.findViewById(R.id.medium_level_id);
		medium.setOnTouchListener(touchListener);

		lowRadioButton = (RadioButton) dialogLayout.findViewById(R.id.low_level_radio_id);
		lowRadioButton.setOnTouchListener(touchListener);
		RelativeLayout low = (RelativeLayout) dialogLayout.findViewById(R.id.low_level_id);
		low.setOnTouchListener(touchListener);

		Button refreshBtn = (Button) dialogLayout.findViewById(R.id.ok_btn_id);
		refreshBtn.setOnClickListener(new HOSettingsRefreshClickListener(this));

		// Must follow the radio button assignments above, because it dereferences all three.
		syncRadioButtons();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogLayout);
		sensitivityDialog =  builder.create();
		sensitivityDialog.show();

	}

	/**
	 * Does nothing if the dialog has never been shown.
	 */
	final void dismissSensitivityDialog()
	{
		if(sensitivityDialog != null)
		{
			sensitivityDialog.dismiss();
		}
	}

}
