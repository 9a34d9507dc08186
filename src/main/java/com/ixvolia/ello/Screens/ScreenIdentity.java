/*
 * Edits identity settings. onCreate fills five text fields from the shared NgnSettings, using
 * defaults for unset keys. When the changed flag is set, onPause writes all five back trimmed,
 * then logs an error if isSaved() reports they were not saved. Display name and device ID go
 * through putStringAttribute with the current PASSWORD_FLAG setting as an extra argument, while
 * the other three use putString.
 */
package com.ixvolia.ello.Screens;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.StringUtils;

public class ScreenIdentity extends Activity 
{
	private EditText m_tEtxtName, m_tEtxtSipUri, m_tEtxtAuthName, m_tEtxtDeviceId, m_tEtxtDomain;
	private String m_sOldName, m_sOldDeviceId;
	/**
	 * Gates saving in onPause and is cleared after each save; package-visible, unlike the view
	 * fields.
	 */
	boolean changed = false;
	private final NgnSettings m_tSettings = Engine.initMediaStack().getSettings();

	private void registerTextChangeListener(EditText editText){
		editText.addTextChangedListener(new IdentityTextWatcher(this));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.screen_identity);
		setTitle(R.string.identity_settings);

		m_tEtxtName = (EditText) findViewById(R.id.tEtxtName);
		m_tEtxtSipUri = (EditText)findViewById(R.id.tEtxtSipUri);
		m_tEtxtAuthName = (EditText)findViewById(R.id.tEtxtAuthName);
		m_tEtxtDeviceId = (EditText)findViewById(R.id.tEtxtDeviceId);
		m_tEtxtDomain = (EditText)findViewById(R.id.tEtxtDomain);

		
		m_sOldName = m_tSettings.getStringOrDefault(ConfigKeys.IDENTITY_DISPLAY_NAME,"");
		m_tEtxtName.setText(m_sOldName);
		m_tEtxtSipUri.setText(m_tSettings.getString(ConfigKeys.IDENTITY_SIP_URI,"sip:+12345@sip-service.example"));
		m_tEtxtAuthName.setText(m_tSettings.getString(ConfigKeys.IDENTITY_AUTH_NAME,"+12345@sip-service.example"));
		// An unset device ID shows StringUtils.defaultDeviceId(); after any flagged edit, onPause
		// saves whatever this field holds.
		m_sOldDeviceId = m_tSettings.getStringOrDefault(ConfigKeys.IDENTITY_DEVICE_ID,StringUtils.defaultDeviceId());
		m_tEtxtDeviceId.setText(m_sOldDeviceId);
		m_tEtxtDomain.setText(m_tSettings.getString(ConfigKeys.IDENTITY_DOMAIN,"sip-service.example"));
		
		// Watchers are added after the setText calls above, so filling the fields runs with none
		// attached.
		registerTextChangeListener(m_tEtxtName);
		registerTextChangeListener(m_tEtxtSipUri);
		registerTextChangeListener(m_tEtxtAuthName);
		registerTextChangeListener(m_tEtxtDeviceId);
		registerTextChangeListener(m_tEtxtDomain);
	}

	@Override
	protected void onPause() {
		if (changed == true) {
			// The PASSWORD_FLAG value, or "" when it is unset, is read at save time and passed
			// alongside the trimmed name.
			m_tSettings.putStringAttribute(ConfigKeys.IDENTITY_DISPLAY_NAME,m_tEtxtName.getText()
					.toString().trim(), m_tSettings.getStringOrDefault(ConfigKeys.PASSWORD_FLAG, ""));
			m_tSettings.putString(ConfigKeys.IDENTITY_SIP_URI,m_tEtxtSipUri.getText()
					.toString().trim());
			m_tSettings.putString(ConfigKeys.IDENTITY_AUTH_NAME,m_tEtxtAuthName.getText()
					.toString().trim());
			m_tSettings.putStringAttribute(ConfigKeys.IDENTITY_DEVICE_ID,m_tEtxtDeviceId.getText()
					.toString().trim(), m_tSettings.getStringOrDefault(ConfigKeys.PASSWORD_FLAG, ""));
			m_tSettings.putString(ConfigKeys.IDENTITY_DOMAIN,m_tEtxtDomain.getText()
					.toString().trim());
			// Success needs no action; only a failed save is logged.
			if (m_tSettings.isSaved()) {
			} else {
				DebugLog.logError("SmartChat:ScreenIdentity","Failed to Commit() configuration");
			}
			changed = false;
		}
		super.onPause();
	}

}
