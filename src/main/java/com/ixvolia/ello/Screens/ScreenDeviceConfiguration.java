/*
 * Lets the user pick an audio mode, a level and a gain from fixed spinner lists and toggle a
 * checkbox, and stores them in the media stack's settings. onCreate maps each stored value to a
 * spinner position with the index helpers, falling back to the first entry. It then attaches
 * listeners that receive this activity. onPause writes all four values in one pass, but only when
 * the changed flag is set, and then clears it.
 */
package com.ixvolia.ello.Screens;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.utils.StringUtils;

/**
 * Screen where the device configurations will be made.
 * Mode, level and gain would be set here.
 *
 */
public class ScreenDeviceConfiguration extends Activity{
	private Spinner modeSpinner,levelSpinner,gainSpinner;
	private CheckBox enabledCheckBox;
	
	private final String[] modeNames = new String[]{	
			 														"IN-CALL",
																	"IN-COMMUNICATION"
																};
	private final Integer[] levelValues = new Integer[]{		1,2,3,4,5,6
	  															};
	private final Integer[] gainValues = new Integer[]{		1,2,3,4,5,6
																};
	/**
	 * Package-visible, and this class only reads and clears it. Something outside this class must
	 * set it to true for onPause to save anything.
	 */
	boolean changed = false;
	/**
	 * Obtained at construction, before onCreate, and shared by the reads in onCreate and the
	 * writes in onPause.
	 */
	private final NgnSettings settings = com.selnevan.ello.Engine.initMediaStack().getSettings();
	
	/**
	 * Returns the index of b in a, or 0 if b is not found.
	 */
	private static int indexOfInt( int b, Integer[] a ) {
		// Linear search in which b == a[i] unboxes the Integer. An unmatched value maps to
		// position 0, so a stored level of 9 would show as 1 and be saved back as 1 once a change
		// is written.
		for ( int i = 0; i < a.length; ++i  ) {
			if ( b == a[i] ) return i;
		}
		return 0;
	}
	/**
	 * Same fallback as indexOfInt: a stored mode that is not in modeNames selects position 0,
	 * IN-CALL.
	 */
	private static int indexOfString( String b, String[] a ) {
		for ( int i = 0; i < a.length; ++i  ) {
			if ( StringUtils.areEqual(b,a[i]) ) return i;
		}
		return 0;
	}
	private void bindSpinnerListener( Spinner s ) {
		s.setOnItemSelectedListener(new DeviceItemSelectedListener(this));
	}
	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_configuration);
		this.setTitle(R.string.device_configuration_title);
		
		modeSpinner = (Spinner) findViewById(R.id.device_conf_spinner_mode);
		levelSpinner = (Spinner) findViewById(R.id.device_conf_spinner_level);
		gainSpinner = (Spinner) findViewById(R.id.device_conf_spinner_gain);
		
		enabledCheckBox = (CheckBox) findViewById(R.id.device_config_aec_checkbox);
		
		DebugLog.logDebug
			("SmartChat:ScreenDeviceConfiguration", 
			 "Saved Values = "+
				com.selnevan.ello.ngn.config.ConfigKeys.DEVICE_CONFIG_MODE +
				"---" + 
				com.selnevan.ello.ngn.config.ConfigKeys.DEVICE_CONFIG_ENABLED +
				"===" + 
				com.selnevan.ello.ngn.config.ConfigKeys.DEVICE_CONFIG_LEVEL
			);
				
		final ArrayAdapter<String> modeArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.modeNames);
		modeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modeSpinner.setAdapter(modeArrayAdapter);
		// With nothing stored, the default is modeNames[1], so IN-COMMUNICATION is selected.
		modeSpinner.setSelection(ScreenDeviceConfiguration.indexOfString(
				settings.getString(com.selnevan.ello.ngn.config.ConfigKeys.DEVICE_CONFIG_MODE, modeNames[1])
				,modeNames));
		
		final ArrayAdapter<Integer> levelArrayAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, this.levelValues);
		levelArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		levelSpinner.setAdapter(levelArrayAdapter);
		levelSpinner.setSelection(ScreenDeviceConfiguration.indexOfInt(
				settings.getInt(com.selnevan.ello.ngn.config.ConfigKeys.DEVICE_CONFIG_LEVEL, 
						com.selnevan.ello.ngn.config.ConfigKeys.DEFAULT_DEVICE_CONFIG_LEVEL)
				,levelValues));
		
		final ArrayAdapter<Integer> gainArrayAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, this.gainValues);
		gainArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		gainSpinner.setAdapter(gainArrayAdapter);
		gainSpinner.setSelection(indexOfInt(
				settings.getInt(com.selnevan.ello.ngn.config.ConfigKeys.DEVICE_CONFIG_GAIN, 
						com.selnevan.ello.ngn.config.ConfigKeys.DEFAULT_DEVICE_CONFIG_GAIN)
				,gainValues));
		
		// The checkbox defaults to ticked when no value is stored.
		if ( settings.getBoolean(com.selnevan.ello.ngn.config.ConfigKeys.DEVICE_CONFIG_ENABLED, true) )
			enabledCheckBox.setChecked(true);
		else
			enabledCheckBox.setChecked(false);
		
		bindSpinnerListener(modeSpinner);
		bindSpinnerListener(levelSpinner);
		bindSpinnerListener(gainSpinner);
		
		enabledCheckBox.setOnCheckedChangeListener(new DeviceCheckedListener(this));
		
	}
	/**
	 * When this screen is left to inactive state,
	 * save the configurations, if there is any change.
	 */
	@Override
	protected void onPause() {
		if ( changed ) {
			DebugLog.logDebug("SmartChat:ScreenDeviceConfiguration", " Saving configuration");
			
			settings.putBoolean(com.selnevan.ello.ngn.config.ConfigKeys.DEVICE_CONFIG_ENABLED, enabledCheckBox.isChecked());
			// Positions index straight into the arrays because each adapter was built from that
			// same array, so a position and its entry line up.
			settings.putString(com.selnevan.ello.ngn.config.ConfigKeys.DEVICE_CONFIG_MODE, modeNames[modeSpinner.getSelectedItemPosition()]); 
			settings.putInt(com.selnevan.ello.ngn.config.ConfigKeys.DEVICE_CONFIG_LEVEL, levelValues[levelSpinner.getSelectedItemPosition()]);
			settings.putInt(com.selnevan.ello.ngn.config.ConfigKeys.DEVICE_CONFIG_GAIN, gainValues[gainSpinner.getSelectedItemPosition()]);
			// Checked once after all four puts, so a failure is logged but not retried, and the
			// flag is still cleared below.
			if ( !settings.isSaved() ) {
				DebugLog.logError("SmartChat:ScreenDeviceConfiguration", "Failed to save device configurations to db ");
			} else {
				DebugLog.logDebug("SmartChat:ScreenDeviceConfiguration", "Saved new device configurations to db ");
			}
			// Cleared so that a later pause with no further change does not rewrite the same
			// values.
			changed = false;
		} else {
			DebugLog.logDebug("SmartChat:ScreenDeviceConfiguration", "No change to save.");
		}
		super.onPause();
	}
}
