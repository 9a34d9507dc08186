/*
 * Builds the mobility preference screen from XML and hands taps on the "ro_ri_settings" and
 * "ho_settings" entries to two click listeners, each given this activity.
 */
package com.ixvolia.ello.Screens;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ixvolia.ello.R;

public class ScreenMobility extends PreferenceActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.mobility_settings);
		addPreferencesFromResource(R.xml.preference_mobility);
		
		// Both keys must exist in the XML, or findPreference returns null.
		getPreferenceScreen().findPreference("ro_ri_settings")
			.setOnPreferenceClickListener(new MobilityThresholdClickListener(this));
		getPreferenceScreen().findPreference("ho_settings")
			.setOnPreferenceClickListener(new MobilityHandoverClickListener(this));
	    }
}
