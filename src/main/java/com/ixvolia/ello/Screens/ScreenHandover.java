/*
 * Edits handover settings. onCreate fills five text fields and two spinners from the shared
 * NgnSettings and then attaches listeners. When the changed flag is set, onPause writes the fields
 * back, sets HO_ROAMING_PREF from the roaming choice, calls reset() on the settings, clears the
 * flag and rebuilds the shared sample arrays in RegistrationRulesUtil. Spinner choices are stored
 * as positions, so the order of A and B is part of the stored format.
 */
package com.ixvolia.ello.Screens;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

public class ScreenHandover extends Activity 
{
	private EditText m_tEtxtCommGoodTH, m_tEtxtCellidUrl, m_tEtxtScaleSs, m_tEtxtConCheckInt,
			m_tEtxtRetryCount;
	Spinner m_tSpinnerMode, m_tSpinnerRoamingAuth;
	/**
	 * Gates saving in onPause and is cleared after each save, so a pause without a flagged edit
	 * writes nothing; package-visible, unlike the view fields.
	 */
	boolean changed = false;
	private final NgnSettings m_tSettings = Engine.initMediaStack().getSettings();
	/**
	 * Mode labels; a label's position is the value stored under HANDOVER_MODE, e.g. "Manual" is
	 * stored as 2.
	 */
	private final static String[] A = { "Disabled", "Automatic", "Manual" };
	/**
	 * Roaming-auth labels, stored by position under HANDOVER_ROAMING_AUTH; position 0 also maps to
	 * HO_ROAMING_PREF true in onPause.
	 */
	private final static String[] B = { "No_Display_HO_Enabled",
			"No_Display_HO_Disabled", "Display_Disabled_HO_Disabled",
			"Display_Enabled_HO_Enabled" };

	
	/**
	 * Returns the position of the first entry that StringUtils.areEqual matches with in, or 0 when
	 * none matches; e.g. "Automatic" in A gives 1, and "Off" gives 0.
	 */
	private static int getIndex(String in,String[] Items){
		int iIndex =0 ;
		for (int i = 0; i < Items.length; i++) {
			if (StringUtils.areEqual(in, Items[i])) {
				iIndex =i ;
				break ;
			}
		}
		return iIndex ;
		
	}
	private void registerTextChangeListener(EditText editText){
		editText.addTextChangedListener(new HandoverTextWatcher(this));
	}
	private void registerItemSelectListener(Spinner spinner){
		spinner.setOnItemSelectedListener(new HandoverItemSelectedListener(this));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.screen_handover);
		setTitle(R.string.handover_settings);
		m_tEtxtCommGoodTH = (EditText) findViewById(R.id.tEtxtCommGoodTH);
		m_tEtxtCellidUrl = (EditText) findViewById(R.id.tEtxtCellidUrl);
		m_tEtxtScaleSs = (EditText) findViewById(R.id.tEtxtScaleSs);
		m_tEtxtConCheckInt = (EditText) findViewById(R.id.tEtxtConCheckInt);
		m_tEtxtRetryCount = (EditText) findViewById(R.id.tEtxtRetryCount);
		m_tSpinnerMode = (Spinner) findViewById(R.id.tSpinnerMode);
		m_tSpinnerRoamingAuth = (Spinner) findViewById(R.id.tSpinnerRoamingAuth);

		// The defaults here (-200, 100 and 6) match the fallbacks onPause uses, so an unset key
		// shows the same value that would be kept.
		m_tEtxtCommGoodTH.setText(Integer.toString(m_tSettings.getInt(ConfigKeys.HANDOVER_COMM_GOOD_THRESHOLD, -200)));
		m_tEtxtCellidUrl.setText(m_tSettings.getString(ConfigKeys.HANDOVER_CELLID_URL,""));
		m_tEtxtScaleSs.setText(Float.toString(m_tSettings.getFloat(ConfigKeys.HANDOVER_SCALE_SS)));
		m_tEtxtConCheckInt.setText(Integer.toString(m_tSettings.getInt(ConfigKeys.HANDOVER_CON_CHECK_INTERVAL, 100)));
		m_tEtxtRetryCount.setText(Integer.toString(m_tSettings.getInt(ConfigKeys.HANDOVER_RETRY_COUNT, 6)));


		
		ArrayAdapter<String> tAdaptermode = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, A);
		tAdaptermode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the tAdaptermode to spinner
		m_tSpinnerMode.setAdapter(tAdaptermode);
		// The stored mode is a position into A; with distinct labels getIndex(A[period], A)
		// returns period itself, e.g. 2 selects "Manual".
		int period = m_tSettings.getInt(ConfigKeys.HANDOVER_MODE,0);
		m_tSpinnerMode.setSelection(getIndex(A[period], A));
		
		ArrayAdapter<String> tAdaptedRoamingAuth = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, B);
		tAdaptedRoamingAuth
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the tAdaptedRoamingAuth to spinner
		m_tSpinnerRoamingAuth.setAdapter(tAdaptedRoamingAuth);
		int roaming = m_tSettings.getInt(ConfigKeys.HANDOVER_ROAMING_AUTH,0);
		m_tSpinnerRoamingAuth.setSelection(getIndex(B[roaming], B));
		
		// Listeners are added only after the fields and selections are set, so filling them above
		// runs with none attached.
		registerTextChangeListener(m_tEtxtCommGoodTH);
		registerTextChangeListener(m_tEtxtCellidUrl);
		registerTextChangeListener(m_tEtxtScaleSs);
		registerTextChangeListener(m_tEtxtConCheckInt);
		registerTextChangeListener(m_tEtxtRetryCount);
		
		registerItemSelectListener(m_tSpinnerMode);
		registerItemSelectListener(m_tSpinnerRoamingAuth);
		
	}
	
	@Override
	protected void onPause() {
		if (changed == true) 
		{
			// A numeric field that does not hold a parseable number keeps its stored value.
			m_tSettings.putInt(ConfigKeys.HANDOVER_COMM_GOOD_THRESHOLD,StringUtils.parseInt(m_tEtxtCommGoodTH.getText().toString().trim(), m_tSettings.getInt(ConfigKeys.HANDOVER_COMM_GOOD_THRESHOLD, -200)));
			m_tSettings.putString(ConfigKeys.HANDOVER_CELLID_URL,m_tEtxtCellidUrl.getText().toString().trim());
			// Starts from the stored scale, so text that Float.parseFloat rejects, such as "" or
			// "1,5", leaves that value in place.
			float scaleSs = m_tSettings.getFloat(ConfigKeys.HANDOVER_SCALE_SS);
			try {
				scaleSs = Float.parseFloat(m_tEtxtScaleSs.getText().toString().trim());
			} catch (NumberFormatException e) {
				// keep the stored value
			}
			m_tSettings.putFloat(ConfigKeys.HANDOVER_SCALE_SS,scaleSs);
			m_tSettings.putInt(ConfigKeys.HANDOVER_CON_CHECK_INTERVAL, StringUtils.parseInt(m_tEtxtConCheckInt.getText().toString().trim(), m_tSettings.getInt(ConfigKeys.HANDOVER_CON_CHECK_INTERVAL, 100)));
			// A parsed negative count is replaced by the stored one: "-2" with 6 stored keeps 6,
			// while "0" is accepted and later yields empty sample arrays.
			int oldRetryCount = m_tSettings.getInt(ConfigKeys.HANDOVER_RETRY_COUNT, 6);
			int retryCount = StringUtils.parseInt(m_tEtxtRetryCount.getText().toString().trim(), oldRetryCount);
			m_tSettings.putInt(ConfigKeys.HANDOVER_RETRY_COUNT, retryCount < 0 ? oldRetryCount : retryCount);
			// Saved as the spinner position, which is the same index onCreate uses into A.
			m_tSettings.putInt(ConfigKeys.HANDOVER_MODE, m_tSpinnerMode.getSelectedItemPosition());
			int roaming_auth_val = m_tSpinnerRoamingAuth.getSelectedItemPosition();
			m_tSettings.putInt(ConfigKeys.HANDOVER_ROAMING_AUTH, roaming_auth_val);
			
			DebugLog.logDebug("SmartChat:ScreenHandover", "The roaming auth value saved is: " +roaming_auth_val);
					
			// Only the first roaming choice (position 0) sets HO_ROAMING_PREF true; positions 1 to
			// 3 set it false.
			if(roaming_auth_val == 0){
				m_tSettings.putBoolean(ConfigKeys.HO_ROAMING_PREF, true);
				DebugLog.logDebug("SmartChat:ScreenHandover", "HO_ROAMING_PREF is true");
			}
			else {
				m_tSettings.putBoolean(ConfigKeys.HO_ROAMING_PREF, false);
				DebugLog.logDebug("SmartChat:ScreenHandover", "HO_ROAMING_PREF is false");
			}

			 // resetHandoverData runs last, after the retry count has been put, and the flag is
			 // cleared first so the next pause needs a new edit.
			 m_tSettings.reset();
			 changed = false;
			 
			//Calling this method to reset all the values for the stats..
			resetHandoverData();
			 
		}
		super.onPause();
	}
	
	/**
	 * Replaces the static jitter and packet-loss sample arrays in RegistrationRulesUtil with new
	 * zero-filled arrays sized to the stored retry count (default 6), and sets statsSampleCount to
	 * that count; e.g. a count of 4 gives two int[4].
	 */
	private void resetHandoverData(){
		 
		 //reset all the values:
		 RegistrationRulesUtil.jitterSamples = null;
		 RegistrationRulesUtil.packetLossSamples = null;
		 RegistrationRulesUtil.statsSampleCount = 0 ;
		 
		 //Get the count again 
		 RegistrationRulesUtil.statsSampleCount = m_tSettings.getInt(ConfigKeys.HANDOVER_RETRY_COUNT,6);
		 
		 //Initialize now:
		 RegistrationRulesUtil.jitterSamples = new int[RegistrationRulesUtil.statsSampleCount];
		 RegistrationRulesUtil.packetLossSamples = new int[RegistrationRulesUtil.statsSampleCount];
		 
	}
	
}
