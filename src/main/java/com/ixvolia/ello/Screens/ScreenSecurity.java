/*
 * Lets the user view and edit the security settings kept in the shared NgnSettings object. These
 * cover the SRTP mode, SPI and key, gateway credentials, IKE and ESP lifetimes, idle DPD, DSCP,
 * real-time media, EAP method, pre-shared key, the IKE and ESP algorithm choices and PFS. onCreate
 * copies every stored value into its widget. Only after that does it attach text watchers, spinner
 * listeners and a checkbox listener, each built with a reference to this activity. onPause writes
 * everything back only while the package-visible dirty flag is set, then clears the flag. After a
 * successful save, the chosen SRTP mode is also pushed to MediaSessionMgr as the media default.
 */
package com.ixvolia.ello.Screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.StringUtils;

import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.tmedia_srtp_mode_t;

public class ScreenSecurity extends Activity{
	
	/**
	 * An entry's position in this array is its spinner position. onCreate selects by index, and
	 * onPause reads srtpModes[position].mode, so the order here fixes which mode each row stands
	 * for.
	 */
	private static final SrtpModeEntry[] srtpModes = {
        new SrtpModeEntry(tmedia_srtp_mode_t.tmedia_srtp_mode_none, "None"), 
        new SrtpModeEntry(tmedia_srtp_mode_t.tmedia_srtp_mode_optional, "Optional"),
        new SrtpModeEntry(tmedia_srtp_mode_t.tmedia_srtp_mode_mandatory, "Mandatory")
    };
    /**
     * Each array serves both as the adapter contents and as the set of values stored. When saving,
     * onPause uses the spinner position to index the same array, so the text written to settings
     * is exactly the text the user picked.
     */
    private static final String[] eapMethods = {"EAP-MD5", "EAP-MSCHAPv2", "EAP-TLS"};
    
    private static final String[] maskedPasswords = {"*****", "*****"};
    private static final String[] encAlgorithms = {"3DES-CBC", "AES-CBC-128"};
    private static final String[] integAlgorithms = {"HMAC-SHA1-96", "AES-XCBC-MAC-96"};
    private static final String[] prfAlgorithms = {"HMAC-SHA1", "AES-XCBC-PRF-128"};
    private static final String[] dhGroups = {"2", "14"};
    private static final String[] espEncAlgorithms = {"3DES-CBC", "AES-CBC-128", "AES-CTR"};
    private static final String[] espIntegAlgorithms = {"HMAC-SHA1-96", "AES-XCBC-MAC-96", "HMAC-MD5-96"};

	/**
	 * Returns the first position whose element matches value under StringUtils.equalsValue, or 0
	 * when nothing matches. For example, a stored "AES-CBC-128" against encAlgorithms gives 1,
	 * while an unlisted stored string gives 0. In that case the spinner shows the first entry, and
	 * a later dirty save stores that first entry in place of the old value.
	 */
	private static int indexOfValue(String value, String[] values){
        for(int i =0; i<values.length; ++i){
            if(StringUtils.equalsValue(value, values[i])){
                return i;
            }
        }
        return 0;
    }

    /**
     * Every edit field gets its own SecurityTextWatcher, constructed with this activity.
     */
    private void addWatcher(EditText editText) 
    {
        editText.addTextChangedListener(new SecurityTextWatcher(this));
    }
    
    private void addSelectionListener(Spinner spinner)
    {
    	spinner.setOnItemSelectedListener(new SecurityItemSelectedListener(this));
    }

	/**
	 * Pairs a native SRTP mode with the label the spinner displays; ArrayAdapter shows an item
	 * through toString, which returns that label.
	 */
	private static final class SrtpModeEntry {
        private final tmedia_srtp_mode_t mode;
        private final String label;

        private SrtpModeEntry(tmedia_srtp_mode_t mode, String label) {
            this.mode = mode;
            this.label = label;
        }

        /**
         * Searches srtpModes with ==, so a mode matches only when it is the very instance held in
         * the table. It returns 0, the "None" entry, when no instance matches.
         */
        static int indexOfMode(tmedia_srtp_mode_t mode) {
            for (int i = 0; i < srtpModes.length; ++i) {
                if (mode == srtpModes[i].mode) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public final boolean equals(Object obj)
        {
            // Two entries compare equal when their modes are equal; the label plays no part.
            return mode.equals(((SrtpModeEntry) obj).mode);
        }

        @Override
        public final String toString() {
            return label;
        }
    }
	
    private Spinner srtpModeSpinner;
    private Spinner eapSpinner;
    private Spinner encSpinner;
    private Spinner integSpinner;
    private Spinner prfSpinner;
    private Spinner dhSpinner;
    private Spinner espEncSpinner;
    private Spinner espIntegSpinner;

    private CheckBox pfsCheckBox;
    private EditText spiField;
    private EditText keyField;
    private EditText gatewayField;
    private EditText passwordField;
    private EditText usernameField;
    private EditText ikeLifeTimeField;
    private EditText espLifeTimeField;
    private EditText idleDpdField;
    private EditText presharedKeyField;
    private EditText rtMediaField;
    private EditText dscpField;
    /**
     * Holds the pre-shared key as read in onCreate; onPause saves the current text of
     * presharedKeyField, not this value.
     */
    private String presharedKey;

	boolean dirty = false; // Update to true when a field is touched
	
	/**
	 * Fetched from the Engine singleton in the constructor, so Engine.getInstance() must already
	 * be usable when Android creates this activity.
	 */
	private final NgnSettings settings;

	public ScreenSecurity(){
		super();
		this.settings = Engine.getInstance().getSettings();
	}
	
	@Override 
	   public void onActivityResult(int requestCode, int resultCode, Intent data) { 
	     super.onActivityResult(requestCode, resultCode, data); 
	     // Results other than RESULT_OK are ignored entirely, including unknown request codes.
	     if (resultCode == Activity.RESULT_OK) {
	       switch(requestCode) { 

	         // Request codes 12345 and 123456 are accepted but do nothing.
	         case (12345) :
	         case (123456): { 
	           break; 
	         } 
	       
	         case (1234): { 
	           // For request code 1234 the returned data URI is only logged.
	           DebugLog.logDebug("SmartChat:ScreenSecurity", data.getData().toString());
	           break; 
	         }

	         default:
	    	      DebugLog.logInfo("SmartChat:ScreenSecurity", String.format("%d is an unknown request code", requestCode));
	    	      break;
	       }
	     }     
	   } 
	   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be inflated first; every findViewById lookup below depends on it.
		setContentView(R.layout.screen_security);
		this.setTitle(R.string.app_name);
		
		srtpModeSpinner = (Spinner) this.findViewById(R.id.conf_security_srtp_mode_spinner);
		
		this.spiField = (EditText) this.findViewById(R.id.security_spi_edittext);
		this.keyField = (EditText) this.findViewById(R.id.security_key_edittext);
		
		this.gatewayField = (EditText) this.findViewById(R.id.security_gateway_edittext);
		this.passwordField = (EditText) this.findViewById(R.id.security_password_edittext);
		this.usernameField = (EditText) this.findViewById(R.id.security_username_edittext);
		this.ikeLifeTimeField = (EditText) this.findViewById(R.id.security_ikelifetime_edittext);
		this.espLifeTimeField = (EditText) this.findViewById(R.id.security_esplifetime_edittext);
		this.idleDpdField = (EditText) this.findViewById(R.id.security_idledpd_edittext);
		this.dscpField = (EditText) this.findViewById(R.id.security_dscp_edittext);
		this.rtMediaField = (EditText) this.findViewById(R.id.security_rtmedia_edittext);
		
		
		this.eapSpinner = (Spinner) this.findViewById(R.id.security_eap_spinner);
		this.presharedKeyField = (EditText) this.findViewById(R.id.security_psk_edittext);
		
		this.encSpinner = (Spinner) this.findViewById(R.id.security_enc_spinner);
		this.integSpinner = (Spinner) this.findViewById(R.id.security_integ_spinner);
		this.prfSpinner = (Spinner) this.findViewById(R.id.security_prf_spinner);
		this.dhSpinner = (Spinner) this.findViewById(R.id.security_dh_spinner);
		this.espEncSpinner = (Spinner) this.findViewById(R.id.security_espenc_spinner);
		this.espIntegSpinner = (Spinner) this.findViewById(R.id.security_espinteg_spinner);
		this.pfsCheckBox = (CheckBox) this.findViewById(R.id.security_pfs_checkbox);
		
		// SPI
		this.spiField.setText(settings.getString(ConfigKeys.SECURITY_SPI, "0x0000"));
		// Key
		this.keyField.setText(settings.getString(ConfigKeys.SECURITY_KEY, "0x00000000000000000000000000000000"));
		// Mode
		ArrayAdapter<SrtpModeEntry> srtpModeAdapter = new ArrayAdapter<SrtpModeEntry>(
				this, android.R.layout.simple_spinner_item, srtpModes);
		srtpModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.srtpModeSpinner.setAdapter(srtpModeAdapter);
				// The stored mode text goes through tmedia_srtp_mode_t.valueOf and then
				// indexOfMode to find a position. That text is whatever onPause last stored with
				// mode.toString(), or the configured default when nothing has been stored yet.
				this.srtpModeSpinner.setSelection(
						SrtpModeEntry.indexOfMode(tmedia_srtp_mode_t.valueOf(settings.getString(ConfigKeys.SECURITY_SRTP_MODE, ConfigKeys.DEFAULT_SECURITY_SRTP_MODE))));
				
		
        // Gateway
		this.gatewayField.setText(settings.getString(ConfigKeys.SECURITY_GATEWAY, "segw94.gateway.example"));
		// Username
		this.usernameField.setText(settings.getString(ConfigKeys.SECURITY_USERNAME, ""));
		// Password
		this.passwordField.setText(settings.getString(ConfigKeys.SECURITY_PASSWORD, ""));
		// Life Time
		int ikeLifeTime = settings.getInt(ConfigKeys.SECURITY_IKE_LIFETIME, ConfigKeys.DEFAULT_SECURITY_IKE_LIFETIME);
		// Integers are shown as text here; onPause turns the lifetime and DPD fields back into
		// ints with StringUtils.parseInt.
		this.ikeLifeTimeField.setText(String.valueOf(ikeLifeTime));
		int espLifeTime = settings.getInt(ConfigKeys.SECURITY_ESP_LIFETIME, ConfigKeys.DEFAULT_SECURITY_ESP_LIFETIME);
		// Lifetimes and idle DPD are stored as ints but edited as text; onPause parses them back.
		this.espLifeTimeField.setText(String.valueOf(espLifeTime));
		// Idle DPD
		int idleDPD = settings.getInt(ConfigKeys.SECURITY_IDLE_DPD, ConfigKeys.DEFAULT_SECURITY_IDLE_DPD);
		this.idleDpdField.setText(String.valueOf(idleDPD));
		
		DebugLog.logDebug("SmartChat:ScreenSecurity", "ikeLifeTime : " + ikeLifeTime + " espLifeTime : " + espLifeTime + " idleDPD : " + idleDPD);
		
		// DSCP and real-time media values are shown exactly as stored. The 1 to 55 limit is
		// applied only when onPause saves them.
		int dscpVal = settings.getInt(ConfigKeys.SECURITY_DSCP, ConfigKeys.DEFAULT_SECURITY_DSCP);
		this.dscpField.setText(String.valueOf(dscpVal));
		int rtmediaVal = settings.getInt(ConfigKeys.SECURITY_RTMEDIA, ConfigKeys.DEFAULT_SECURITY_RTMEDIA);
		this.rtMediaField.setText(String.valueOf(rtmediaVal));
        
        //
        //	EAP
        //
		ArrayAdapter<String> eapAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, eapMethods);
		eapAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.eapSpinner.setAdapter(eapAdapter);
		// With no stored EAP method the first entry is passed as the default, so the spinner
		// starts at position 0.
		this.eapSpinner.setSelection(
				indexOfValue(settings.getString(ConfigKeys.SECURITY_EAP_METHOD, eapMethods[0]), eapMethods));

		// PSK
        this.presharedKey = settings.getStringOrDefault(ConfigKeys.SECURITY_PSK,
				StringUtils.defaultPresharedKey());
        // The value comes from getStringOrDefault, with StringUtils.defaultPresharedKey()
        // supplying the default.
        this.presharedKeyField.setText(this.presharedKey);
        
        // Enc
		ArrayAdapter<String> encAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, encAlgorithms);
		// Every algorithm spinner below follows the same pattern. It builds an adapter over its
		// array and selects the stored string through indexOfValue, using the array's first
		// element both as the default and for unknown values.
		encAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.encSpinner.setAdapter(encAdapter);
		this.encSpinner.setSelection(
				indexOfValue(settings.getString(ConfigKeys.SECURITY_ENC, encAlgorithms[0]), encAlgorithms));
		
        // Integ
		ArrayAdapter<String> integAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, integAlgorithms);
		integAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.integSpinner.setAdapter(integAdapter);
		this.integSpinner.setSelection(
				indexOfValue(settings.getString(ConfigKeys.SECURITY_INTEG, integAlgorithms[0]), integAlgorithms));
		
        // Prf
		ArrayAdapter<String> prfAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, prfAlgorithms);
		prfAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.prfSpinner.setAdapter(prfAdapter);
		this.prfSpinner.setSelection(
				indexOfValue(settings.getString(ConfigKeys.SECURITY_PRF, prfAlgorithms[0]), prfAlgorithms));
		
        // DH Group
		ArrayAdapter<String> dhAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, dhGroups);
		dhAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.dhSpinner.setAdapter(dhAdapter);
		this.dhSpinner.setSelection(
				indexOfValue(settings.getString(ConfigKeys.SECURITY_DH_GROUP, dhGroups[0]), dhGroups));
		
        // ESP Enc
		ArrayAdapter<String> espEncAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, espEncAlgorithms);
		espEncAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.espEncSpinner.setAdapter(espEncAdapter);
		this.espEncSpinner.setSelection(
				indexOfValue(settings.getString(ConfigKeys.SECURITY_ESP_ENC, espEncAlgorithms[0]), espEncAlgorithms));
		
        // ESP Integ
		ArrayAdapter<String> espIntegAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, espIntegAlgorithms);
		espIntegAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.espIntegSpinner.setAdapter(espIntegAdapter);
		this.espIntegSpinner.setSelection(
				indexOfValue(settings.getString(ConfigKeys.SECURITY_ESP_INTEG, espIntegAlgorithms[0]), espIntegAlgorithms));
		
        // PFS
		if(settings.getBoolean(ConfigKeys.SECURITY_PFS, ConfigKeys.DEFAULT_SECURITY_PFS)){
			// The checkbox is set here, before its listener is attached at the end of onCreate, so
			// this initial state is never delivered to that listener.
			this.pfsCheckBox.setChecked(true);
		}else{
			this.pfsCheckBox.setChecked(false);
		}
        
		// add all watchers
		this.addWatcher(spiField);
		// All watchers and listeners are attached only after every widget has been filled. As a
		// result, the setText calls above run while no text watcher is present.
		this.addWatcher(keyField);
		this.addSelectionListener(srtpModeSpinner);
        this.addWatcher(gatewayField);
        this.addWatcher(usernameField);
        this.addWatcher(passwordField);
        this.addWatcher(ikeLifeTimeField);
        this.addWatcher(espLifeTimeField);
        this.addWatcher(idleDpdField);
        this.addWatcher(dscpField);
        this.addWatcher(rtMediaField);
        this.addSelectionListener(eapSpinner);
        this.addWatcher(presharedKeyField);
        this.addSelectionListener(encSpinner);
        this.addSelectionListener(integSpinner);
        this.addSelectionListener(prfSpinner);
        this.addSelectionListener(dhSpinner);
        this.addSelectionListener(espEncSpinner);
        this.addSelectionListener(espIntegSpinner);

        // The change listener also receives this activity, like the text watchers and selection
        // listeners.
        this.pfsCheckBox.setOnCheckedChangeListener(new SecurityCheckedListener(this));
	}

	@Override
	protected void onPause() {
		// When dirty is false nothing is written. When it is true, every field is saved, not only
		// the one that changed.
		if(this.dirty){
	
			this.settings.putString(ConfigKeys.SECURITY_SPI, spiField.getText().toString());
	        this.settings.putString(ConfigKeys.SECURITY_KEY, keyField.getText().toString());
	        
	        // The DSCP text is parsed, with the currently stored DSCP passed as the second
	        // argument to parseInt. The result is stored only if it is between 1 and 55 inclusive.
	        // For example, 46 is saved, while 0, 56 or -3 leaves the previous setting in place.
	        int dscpVal = StringUtils.parseInt(this.dscpField.getText().toString(),
	                settings.getInt(ConfigKeys.SECURITY_DSCP, ConfigKeys.DEFAULT_SECURITY_DSCP));
	    	DebugLog.logDebug("SmartChat:ScreenSecurity", "DSCP is "+ dscpVal);
	        if(dscpVal > 0){
	        	if(dscpVal < 56){
	        		this.settings.putInt(ConfigKeys.SECURITY_DSCP, dscpVal);
	        	}
	        }
	        // The real-time media value follows the same 1 to 55 rule. For example, 60 is logged
	        // but not stored.
	        int rtmediaVal = StringUtils.parseInt(this.rtMediaField.getText().toString(),
	                settings.getInt(ConfigKeys.SECURITY_RTMEDIA, ConfigKeys.DEFAULT_SECURITY_RTMEDIA));
	        DebugLog.logDebug("SmartChat:ScreenSecurity", "RTMEDIA is "+ rtmediaVal);
	        if(rtmediaVal > 0){
	        	if(rtmediaVal < 56){
	        		DebugLog.logDebug("SmartChat:ScreenSecurity", "RTMEDIA is "+ rtmediaVal);
	        		this.settings.putInt(ConfigKeys.SECURITY_RTMEDIA, rtmediaVal);
	        	}
	        }
	        // The spinner position indexes srtpModes, and the mode's toString text is what
	        // onCreate later hands to valueOf.
	        this.settings.putString(ConfigKeys.SECURITY_SRTP_MODE,
	                srtpModes[srtpModeSpinner.getSelectedItemPosition()].mode.toString());
	        // Gateway, password and username are stored exactly as typed, without trimming.
	        this.settings.putString(ConfigKeys.SECURITY_GATEWAY, gatewayField.getText().toString());
	        this.settings.putString(ConfigKeys.SECURITY_PASSWORD, passwordField.getText().toString());
	        this.settings.putString(ConfigKeys.SECURITY_USERNAME, usernameField.getText().toString());
	        // IKE lifetime, ESP lifetime and idle DPD are stored without any range check. Each
	        // parse receives the value already stored for that key as its second argument.
	        this.settings.putInt(ConfigKeys.SECURITY_IKE_LIFETIME,
	                StringUtils.parseInt(ikeLifeTimeField.getText().toString(),
	                        settings.getInt(ConfigKeys.SECURITY_IKE_LIFETIME, ConfigKeys.DEFAULT_SECURITY_IKE_LIFETIME)));
	        this.settings.putInt(ConfigKeys.SECURITY_ESP_LIFETIME,
	                StringUtils.parseInt(espLifeTimeField.getText().toString(),
	                        settings.getInt(ConfigKeys.SECURITY_ESP_LIFETIME, ConfigKeys.DEFAULT_SECURITY_ESP_LIFETIME)));
	        this.settings.putInt(ConfigKeys.SECURITY_IDLE_DPD,
	                StringUtils.parseInt(idleDpdField.getText().toString(),
	                        settings.getInt(ConfigKeys.SECURITY_IDLE_DPD, ConfigKeys.DEFAULT_SECURITY_IDLE_DPD)));
	        this.settings.putString(ConfigKeys.SECURITY_EAP_METHOD, eapMethods[eapSpinner.getSelectedItemPosition()]);
	        // The PASSWORD_FLAG value is read here and passed to putStringAttribute together with
	        // the trimmed pre-shared key.
	        String masked_default = settings.getStringOrDefault(ConfigKeys.PASSWORD_FLAG, "");
			this.settings.putStringAttribute(ConfigKeys.SECURITY_PSK,
			        presharedKeyField.getText().toString().trim(), masked_default);

			// Each spinner position indexes the same array that built that spinner's adapter, so
			// an array and its adapter must stay identical.
			this.settings.putString(ConfigKeys.SECURITY_ENC, encAlgorithms[encSpinner.getSelectedItemPosition()]);
	        this.settings.putString(ConfigKeys.SECURITY_INTEG, integAlgorithms[integSpinner.getSelectedItemPosition()]);
	        this.settings.putString(ConfigKeys.SECURITY_PRF, prfAlgorithms[prfSpinner.getSelectedItemPosition()]);
	        this.settings.putString(ConfigKeys.SECURITY_PRF, prfAlgorithms[prfSpinner.getSelectedItemPosition()]);
	        this.settings.putString(ConfigKeys.SECURITY_PRF, prfAlgorithms[prfSpinner.getSelectedItemPosition()]);
	        this.settings.putString(ConfigKeys.SECURITY_DH_GROUP, dhGroups[dhSpinner.getSelectedItemPosition()]);
	        this.settings.putString(ConfigKeys.SECURITY_ESP_ENC, espEncAlgorithms[espEncSpinner.getSelectedItemPosition()]);
	        this.settings.putString(ConfigKeys.SECURITY_ESP_INTEG, espIntegAlgorithms[this.espIntegSpinner.getSelectedItemPosition()]);
	        this.settings.putBoolean(ConfigKeys.SECURITY_PFS, this.pfsCheckBox.isChecked());
	        
	
	    	// isSaved is checked only after all values are written. On failure an error is logged
	    	// and the media default keeps its previous mode.
	    	if(!this.settings.isSaved()){
	    		DebugLog.logError("SmartChat:ScreenSecurity", "Failed to Compute() configuration");
				
			}
			else
			{	
				// The selected SRTP mode becomes the MediaSessionMgr default only after the
				// settings report a successful save.
				MediaSessionMgr.defaultsSetSRtpMode(
						srtpModes[srtpModeSpinner.getSelectedItemPosition()].mode
				);
			}
	        // The flag is cleared whether or not the save succeeded. The next pause writes again
	        // only if dirty has been set again by then.
	        this.dirty = false;
		}	
		super.onPause();
	}
	
}
