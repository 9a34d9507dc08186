/*
 * Lets the user view and edit the Wi-Fi MMS settings in the shared NgnSettings object: the enabled
 * flag, server, proxy, transport, port, username and password. onCreate loads each value into its
 * widget and then attaches listeners built with this activity. onPause saves every field, trimmed,
 * only while the dirty flag is set. Port, username and password are read and written under the
 * literal key strings shown rather than ConfigKeys constants, so the reads in onCreate and the
 * writes in onPause must keep using the same strings.
 */
package com.ixvolia.ello.Screens;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.StringUtils;

public class ScreenWiFiMMS extends Activity{
	
	private CheckBox enabledCheckBox;
	private EditText serverField;
	private EditText proxyField;
	private EditText transportField;
	private EditText portField;
	private EditText usernameField;
	private EditText passwordField;
	/**
	 * Holds the PASSWORD_FLAG value read in onCreate; onPause passes it to putStringAttribute when
	 * storing the password.
	 */
	private String settingsKey;
	boolean dirty = false; // Update to true when a field is touched
	/**
	 * Obtained from the Engine singleton at construction, so Engine.getInstance() must be usable
	 * before this activity is created.
	 */
	private final NgnSettings settings;

	public ScreenWiFiMMS(){
		super();
		this.settings = Engine.getInstance().getSettings();
	}
	
	private void addWatcher(EditText editText) 
    {
		editText.addTextChangedListener(new WiFiMmsTextWatcher(this));
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.screen_wifi_mms);
		this.setTitle(R.string.screen_wifi_mms_title);
		
		this.enabledCheckBox = (CheckBox) this.findViewById(R.id.wifi_mms_enabled_checkbox);
		this.serverField = (EditText) this.findViewById(R.id.wifi_mms_server_edittext);
		this.proxyField = (EditText) this.findViewById(R.id.wifi_mms_proxy_address_edittext);
		this.transportField = (EditText) this.findViewById(R.id.wifi_mms_transport_edittext);
		this.portField = (EditText) this.findViewById(R.id.wifi_mms_port_edittext);
		this.usernameField = (EditText) this.findViewById(R.id.wifi_mms_username_edittext);
		this.passwordField = (EditText) this.findViewById(R.id.wifi_mms_password_edittext);
        
		this.serverField.setText(settings.getString(ConfigKeys.WIFI_MMS_SERVER, ConfigKeys.DEFAULT_WIFI_MMS_SERVER));
		this.proxyField.setText(settings.getString(ConfigKeys.WIFI_MMS_PROXY, ConfigKeys.DEFAULT_WIFI_MMS_PROXY));
		this.transportField.setText(settings.getString(ConfigKeys.WIFI_MMS_TRANSPORT, "TLS"));
		
		// When no port is stored it is shown as 0. The number is edited as text and parsed back in
		// onPause.
		this.portField.setText("" + settings.getInt("WIFI_MMS_PORT. + TAG", 0));
		// Username
		this.usernameField.setText(settings.getString("WIFI_MMS_USERNAME. + TAG", ConfigKeys.DEFAULT_WIFI_MMS_USERNAME));
		// Password
		this.settingsKey = settings.getStringOrDefault(ConfigKeys.PASSWORD_FLAG, "");
		this.passwordField.setText(settings.getStringOrDefault("WIFI_MMS_PWD. + TAG", ConfigKeys.DEFAULT_WIFI_MMS_PASSWORD));
		// The enabled flag defaults to false when it is not stored.
		if(settings.getBoolean(ConfigKeys.WIFI_MMS_ENABLED, false)){
			this.enabledCheckBox.setChecked(true);
		}else{
			this.enabledCheckBox.setChecked(false);
		}
		// The listener is attached after setChecked, so the initial state is not delivered to it.
		this.enabledCheckBox.setOnCheckedChangeListener(new WiFiMmsCheckedListener(this));
		// add all watchers
		this.addWatcher(serverField);
        this.addWatcher(proxyField);
        this.addWatcher(transportField);
        this.addWatcher(portField);
        this.addWatcher(usernameField);
        this.addWatcher(passwordField);
        
        
	}
	

	@Override
	protected void onPause() {
		if(this.dirty){
			// The enabled flag is written only inside this dirty branch, together with all the
			// other fields.
			this.settings.putBoolean(ConfigKeys.WIFI_MMS_ENABLED, this.enabledCheckBox.isChecked());
			this.settings.putString(ConfigKeys.WIFI_MMS_SERVER, this.serverField.getText().toString().trim());
	        this.settings.putString(ConfigKeys.WIFI_MMS_PROXY, this.proxyField.getText().toString().trim());
	        this.settings.putString(ConfigKeys.WIFI_MMS_TRANSPORT,
	                this.transportField.getText().toString().trim());
	        // The port is parsed from the trimmed text, with the currently stored port as the
	        // second argument, and is stored without any range check.
	        this.settings.putInt("WIFI_MMS_PORT. + TAG",
	                StringUtils.parseInt(this.portField.getText().toString().trim(),
	                        settings.getInt("WIFI_MMS_PORT. + TAG", 0)));
	        this.settings.putString("WIFI_MMS_USERNAME. + TAG", this.usernameField.getText().toString().trim());
	        this.settings.putStringAttribute("WIFI_MMS_PWD. + TAG",
	                this.passwordField.getText().toString().trim(), this.settingsKey);
	
	    	// A failed save is only logged; the edited values remain in the widgets.
	    	if(!this.settings.isSaved()){
	    		DebugLog.logError("SmartChat:ScreenWiFiMMS", "Failed to Commit() configuration");
	    		
			}
	        // The flag is cleared even after a failed save.
	        this.dirty = false;
		}	
		super.onPause();
	}
	
}
