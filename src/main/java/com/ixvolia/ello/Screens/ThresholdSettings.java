/*
 * Preference screen for four roaming values: the rove-in and rove-out thresholds in dBm, a
 * hysteresis timer and a cellular RSSI. onCreate copies each value from the engine's NgnSettings
 * into the matching preference. onSharedPreferenceChanged writes each edited key back and calls
 * reset() at once. The shared-preference listener is registered in onCreate and removed in
 * onDestroy. onPause issues one more reset() when mChanged is set.
 */
package com.ixvolia.ello.Screens;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.widget.EditText;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;

public class ThresholdSettings extends PreferenceActivity implements OnSharedPreferenceChangeListener {
  private ListPreference mRoveInPref = null;
  private String mRoveInValue;
  private ListPreference mRoveOutPref = null;
  private String mRoveOutValue;
  private NgnSettings mConfig = null;
  private EditTextPreference mHysteresisPref = null;
  private EditTextPreference mCellularRssiPref = null;

  /**
   * When this is true at onPause, one extra reset() runs and the flag is cleared. It is not
   * private, and the only write in this class clears it.
   */
  boolean mChanged = false;
  private int mRoveInConfig;
  private int mRoveOutConfig;

  private void attachWatcher(final EditText editText) {
    editText.addTextChangedListener(new ThresholdTextWatcher(this));
  }


  @Override
  protected void onCreate(final Bundle icicle) {

    DebugLog.logDebug("SmartChat:ThresholdSettings", "Enter onCreate ");

    super.onCreate(icicle);

    setTitle(R.string.title_settings_rove);

    addPreferencesFromResource(R.xml.rove_threshold);

    /* Register change listener */
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    // setValue and setText below persist to shared preferences, which can fire
    // onSharedPreferenceChanged while onCreate is still running. Assigning mConfig first gives
    // that callback a settings object, so startup values may be written back and reset.
    mConfig = Engine.initMediaStack().getSettings();

    // -201 is the default for a missing key; in that case the list value is "-201" and the summary
    // reads "Threshold set to -201 dBm".
    mRoveInConfig = mConfig.getInt(ConfigKeys.ROVE_IN_THRESHOLD, -201);
    mRoveOutConfig = mConfig.getInt(ConfigKeys.ROVE_OUT_THRESHOLD, -201);
    /* RoveIn Threshold */
    final int roveInconfigVal = mRoveInConfig;
    final int roveOutconfigVal = mRoveOutConfig;

    DebugLog.logDebug("SmartChat:ThresholdSettings", "Enetr setConfigValues");
    DebugLog.logDebug("SmartChat:ThresholdSettings", " mRoveInconfigVal : " + roveInconfigVal +"mRoveOutconfigVal : " + roveOutconfigVal);

    mRoveInPref = (ListPreference)getPreferenceScreen().findPreference("eThreshrovein");
    // ListPreference holds string values, so the integer is concatenated into text.
    mRoveInPref.setValue(""+roveInconfigVal);
    mRoveInPref.setSummary("Threshold set to " + roveInconfigVal + " dBm");

    /* RoveOut Threshold */
    mRoveOutPref = (ListPreference)getPreferenceScreen().findPreference("eThreshroveout");
    mRoveOutPref.setValue(""+roveOutconfigVal);
    mRoveOutPref.setSummary("Threshold set to " + roveOutconfigVal + " dBm");

    mHysteresisPref = (EditTextPreference)getPreferenceScreen().findPreference("hysteresis_timer");
    // The signed flag lets the user type negative numbers.
    mHysteresisPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    attachWatcher(mHysteresisPref.getEditText());
    // Defaults are 15 for the timer and 0 for the RSSI when the keys are absent.
    mHysteresisPref.setText(Integer.toString(mConfig.getInt(ConfigKeys.HYSTERESIS_TIMER, 15)));

    mCellularRssiPref = (EditTextPreference)getPreferenceScreen().findPreference("roveInCellularRSSI");
    mCellularRssiPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    attachWatcher(mCellularRssiPref.getEditText());
    mCellularRssiPref.setText(Integer.toString(mConfig.getInt(ConfigKeys.ROVE_IN_CELLULAR_RSSI, 0)));
  }


  @Override
  protected void onDestroy() {

    DebugLog.logDebug("SmartChat:ThresholdSettings", "Enter onDestroy ");

    // Undoes the registration from onCreate, so this instance stops receiving change callbacks
    // once it is destroyed.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    super.onDestroy();
  }


  @Override
  protected void onPause() {
    // Clearing the flag keeps a later pause from resetting again when nothing has changed.
    if (mChanged == true) {
      mConfig.reset();
      mChanged = false;
    }
    super.onPause();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    // Placeholder only; each branch that stores value parses it first.
    int value = -1;

    DebugLog.logDebug("SmartChat:ThresholdSettings", "Enter onSharedPreferenceChanged ");

    if (key.equals("eThreshrovein")) {
      DebugLog.logDebug("SmartChat:ThresholdSettings", "Key ::" + key);

      final ListPreference rovein_pref = (ListPreference)getPreferenceScreen().findPreference(key);

      mRoveInValue = rovein_pref.getValue().toString();
      DebugLog.logDebug("SmartChat:ThresholdSettings", "mRoveInVal ::" + mRoveInValue);

      rovein_pref.setSummary("Threshold set to " + mRoveInValue + " dBm");
      // List entries are treated as integer strings; for example, "-85" is stored as -85 before
      // reset().
      mConfig.putInt(ConfigKeys.ROVE_IN_THRESHOLD, Integer.parseInt(mRoveInValue));
      mConfig.reset();
    }
    else if (key.equals("eThreshroveout")) {

      DebugLog.logDebug("SmartChat:ThresholdSettings", "Key ::" + key);
      mRoveOutPref = (ListPreference)getPreferenceScreen().findPreference(key);

      mRoveOutValue = mRoveOutPref.getValue().toString();
      DebugLog.logDebug("SmartChat:ThresholdSettings", "mRoveOutVal ::" + mRoveOutValue);

      mRoveOutPref.setSummary("Threshold set to " + mRoveOutValue + " dBm");
      mConfig.putInt(ConfigKeys.ROVE_OUT_THRESHOLD, Integer.parseInt(mRoveOutValue));
      mConfig.reset();

    }
    else if (key.equals("hysteresis_timer")) {
      
      // An empty field restores the stored value. That setText persists and can call this method
      // again with the restored number, which then parses and is saved with reset().
      if(!mHysteresisPref.getText().equals(""))
      {
      try {
        value = Integer.parseInt(mHysteresisPref.getText());
      } catch (NumberFormatException ex) {
        // Text that is not an integer, such as a lone "-", which the signed input type allows,
        // restores the stored value. The method then returns without writing.
        mHysteresisPref.setText(Integer.toString(mConfig.getInt(ConfigKeys.HYSTERESIS_TIMER, 15)));
        return;
      }
      
      mConfig.putInt(ConfigKeys.HYSTERESIS_TIMER, value);
      mConfig.reset();
    }
      else {
        mHysteresisPref.setText(Integer.toString(mConfig.getInt(ConfigKeys.HYSTERESIS_TIMER, 15)));
      }
    }
    else if (key.equals("roveInCellularRSSI")) {
      // Same handling as the hysteresis timer, using 0 as the default when restoring.
      if(mCellularRssiPref.getText().equals("") == false)
      {
        try {
          value = Integer.parseInt(mCellularRssiPref.getText());
        } catch (NumberFormatException ex) {
          mCellularRssiPref.setText(Integer.toString(mConfig.getInt(ConfigKeys.ROVE_IN_CELLULAR_RSSI, 0)));
          return;
        }
        DebugLog.logDebug("SmartChat:ThresholdSettings", "rovein cellular rssi : " + value);
        
        mConfig.putInt(ConfigKeys.ROVE_IN_CELLULAR_RSSI, value);
        mConfig.reset();
      }
      else {
        mCellularRssiPref.setText(Integer.toString(mConfig.getInt(ConfigKeys.ROVE_IN_CELLULAR_RSSI, 0)));
      }

    }
  }


}
