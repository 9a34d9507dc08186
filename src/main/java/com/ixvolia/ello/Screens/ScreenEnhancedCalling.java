/*
 * Shows Wi-Fi SMS and Wi-Fi calling options as checkboxes in a preference fragment that fills the
 * activity's content area. The fragment reads every checkbox state from NgnSettings when it is
 * created and attaches one click listener per box. The four per-network calling options are
 * enabled only while the Wi-Fi calling box is checked, which updateWifiCallingOptions enforces.
 * sendReRegister asks the registration service to register again with the current feature
 * capabilities, and a static context is shared by all fragment instances.
 */
package com.ixvolia.ello.Screens;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnRegistrationControl;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

public class ScreenEnhancedCalling extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The constructor taking the activity stores it in the fragment's static context before
        // the fragment is attached.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new EnhancedCallingFragment(this)).commit();  
        
        getFragmentManager().beginTransaction()
        .replace(android.R.id.content, new EnhancedCallingFragment()).commit();
    }

    public static final class EnhancedCallingFragment extends PreferenceFragment {
        /**
         * Static, so it is shared by all instances. Each constructor overwrites it with a
         * non-null context.
         */
        static Context context;
        CheckBoxPreference wifiSmsCheck = null;
        CheckBoxPreference wifiCallingCheck = null;
        CheckBoxPreference wifiCallingOverWifi = null;
        CheckBoxPreference wifiCallingOver3g = null;
        CheckBoxPreference wifiCallingOverHspa = null;
        CheckBoxPreference wifiCallingOverLte = null;
        /**
         * Fetched at construction, so the store is ready when onCreate reads from it.
         */
        final NgnSettings settings = Engine.initMediaStack().getSettings();

        /**
         * getActivity() returns null until a fragment is attached, so here the shared context
         * keeps whatever value it already had.
         */
        public EnhancedCallingFragment(){
            Context activity = getActivity();
            if (activity != null) {
                context = activity;
            }
        }

        public EnhancedCallingFragment(Context cntxt){
            context = cntxt;
        }

        /**
         * Does nothing when there is no registration service, and only logs when no feature
         * capabilities are available. The first argument to register2 is true when
         * FeatureFlags.registered is set and false otherwise, and the app-wide context from
         * NgnAppInfo is passed, not the fragment's static one.
         */
        static void sendReRegister() {
            DebugLog.logInfo("SmartChat:ScreenEnhancedCalling","sendReRegister()");
            NgnRegistrationControl regSession = Engine.initMediaStack().getRegistrationService();
            if (regSession != null) {
                RegistrationRulesUtil.FeatureCaps featCapsSupp = RegistrationRulesUtil.getFeatureCaps();
                if (featCapsSupp != null) {
                    if (!FeatureFlags.registered) {
                        regSession.register2(false, NgnAppInfo.getContext(), featCapsSupp);
                    } else {
                        regSession.register2(true, NgnAppInfo.getContext(), featCapsSupp);                                                                           
                    }
                } else {
                    DebugLog.logDebug("SmartChat:ScreenEnhancedCalling","featCapsSupp is null");
                }
            }
        }

        /**
         * Needs the four per-network boxes to be looked up first; it enables all four when Wi-Fi
         * calling is checked and disables all four otherwise, leaving their checked states
         * unchanged.
         */
        final void  updateWifiCallingOptions(){
            DebugLog.logInfo("SmartChat:ScreenEnhancedCalling","updateWiFiCallingRatSettings : wifiCalling.isChecked() : " + wifiCallingCheck.isChecked());
            if(wifiCallingCheck.isChecked()){ 
                wifiCallingOverWifi.setEnabled(true);
                wifiCallingOver3g.setEnabled(true);
                wifiCallingOverHspa.setEnabled(true);
                wifiCallingOverLte.setEnabled(true);
            }else {
                wifiCallingOverWifi.setEnabled(false);
                wifiCallingOver3g.setEnabled(false);
                wifiCallingOverHspa.setEnabled(false);
                wifiCallingOverLte.setEnabled(false);
            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences must be inflated before the findPreference lookups below.
            addPreferencesFromResource(R.xml.enhanced_service_pref);

            AppLibRegistry.getAppHost();

            wifiSmsCheck  = (CheckBoxPreference) getPreferenceScreen().findPreference("wifi_sms");
            wifiCallingCheck = (CheckBoxPreference) getPreferenceScreen().findPreference("wifi_calling");
            wifiCallingOverWifi = (CheckBoxPreference) getPreferenceScreen().findPreference("wifi_calling_over_wifi");
            wifiCallingOver3g  = (CheckBoxPreference) getPreferenceScreen().findPreference("wifi_calling_over_3g");
            wifiCallingOverHspa = (CheckBoxPreference) getPreferenceScreen().findPreference("wifi_calling_over_hspa");
            wifiCallingOverLte  = (CheckBoxPreference) getPreferenceScreen().findPreference("wifi_calling_over_lte");

            // Every box on this screen defaults to unchecked when its key is unset.
            wifiSmsCheck.setChecked(settings.getBoolean(ConfigKeys.WIFI_SMS_ENABLED,false));
            wifiSmsCheck.setOnPreferenceClickListener(new WifiSmsFlagClickListener(this));

            wifiCallingCheck.setChecked(settings.getBoolean(ConfigKeys.WIFI_CALLING_ENABLED,false));
            // Runs after the Wi-Fi calling box takes its stored state, so the per-network boxes
            // open enabled or disabled to match it.
            updateWifiCallingOptions();
            wifiCallingCheck.setOnPreferenceClickListener(new WifiCallingClickListener(this));

            wifiCallingOverWifi.setChecked(settings.getBoolean(ConfigKeys.WIFI_CALLING_OVER_WIFI,false));
            wifiCallingOverWifi.setOnPreferenceClickListener(new WifiCallingOverWiFiClickListener(this));

            wifiCallingOver3g.setChecked(settings.getBoolean(ConfigKeys.WIFI_CALLING_OVER_3G,false));
            wifiCallingOver3g.setOnPreferenceClickListener(new WifiCallingOver3GClickListener(this));

            wifiCallingOverHspa.setChecked(settings.getBoolean(ConfigKeys.WIFI_CALLING_OVER_HSPA,false));
            wifiCallingOverHspa.setOnPreferenceClickListener(new WifiCallingOverHspaClickListener(this));

            wifiCallingOverLte.setChecked(settings.getBoolean(ConfigKeys.WIFI_CALLING_OVER_LTE, false));
            wifiCallingOverLte.setOnPreferenceClickListener(new WifiCallingOverLteClickListener(this));
        }
    }	
}
