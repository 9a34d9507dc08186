/*
 * Edits network, activation, NAT-traversal and session settings. onCreate fills text fields, two
 * spinners and checkboxes from the shared NgnSettings with per-key defaults, then attaches
 * listeners. When the changed flag is set, onPause writes every field back and logs an error if
 * isSaved() reports failure. Spinner choices are stored as the selected label from D or F, and
 * numeric fields fall back to fixed defaults when they do not parse. The SRTP switch is stored as
 * the string "true" or "false", and the transport decides whether the multiple-PDN checkbox can be
 * changed.
 */
package com.ixvolia.ello.Screens;

import android.app.Activity;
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
import com.selnevan.ello.ui.util.AppLibRegistry;

public class ScreenNetwork extends Activity 
{
	/**
	 * Transport labels; "tcp".toUpperCase() makes D[0] "TCP". The selected label itself is stored
	 * under NETWORK_TRANSPORT and mapped back to a position with getIndex.
	 */
	private final static String[] D = { "tcp".toUpperCase(), "UDP", "TLS", "TCPoIPSec","UDPoIPSec" };
	private final static String[] E = { "None", "DNS NAPTR+SRV" };
	/**
	 * Via choices, stored as the label under NETWORK_VIA; F[0] is "PROXY".
	 */
	private final static String[] F = { "proxy".toUpperCase(), "VIA" };
	private EditText m_tEtxtServer, m_tEtxtPort, m_tEtxtRegInt, m_tEtxtLocalPort;
	private Spinner m_tSpinTransport, m_tSpinVia;
	private CheckBox m_tChkbxKeepAlive, m_tChkbxConInit, m_tChkbxPrecondition, 
		m_tChkbxMultPdn;
	private EditText m_tEtxtActKey,m_tEtxtDeviceNumber, m_tEtxtActUrl , m_tEtxtConfFactory, m_tEtxtOutboundPxy;
	private EditText m_tEtxtNatKeepAliveTimer;
	private EditText m_tEtxtTurnServer,m_tEtxtSesTimeOut,	m_tEtxtReconnectDelay,m_tEtxtSesExpiry,	m_tEtxtSessionRetryInterval;
	private EditText m_tEtxtStunServer, m_tEtxtStunServerBakup,m_tEtxtRefreshInterval,m_tEtxtKeepAliveInter;
	private CheckBox m_tCkhbxEnableIce, m_tChkbxEnableSRTP;
	/**
	 * Gates saving in onPause and is cleared after each save; package-visible, unlike the view
	 * fields.
	 */
	boolean changed = false;
	/**
	 * Engine settings, fetched when the activity is constructed and shared by every read and write
	 * in this activity.
	 */
	private final NgnSettings m_tSettings = Engine.initMediaStack().getSettings();

	/**
	 * Linear search returning the first position that StringUtils.areEqual matches, or 0 when none
	 * does; e.g. "TLS" in D gives 2, and an unknown transport gives 0 and so shows TCP.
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
	private void registerCheckChangeListener(CheckBox checkBox){
		checkBox.setOnCheckedChangeListener(new NetworkCheckedListener(this));
	}
	private void registerTextChangeListener(EditText editText){
		editText.addTextChangedListener(new NetworkTextWatcher(this));
	}
	private void registerItemSelectListener(Spinner spinner){
		spinner.setOnItemSelectedListener(new NetworkItemSelectedListener(this));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.screen_network);
		setTitle(R.string.network_settings);

		m_tEtxtServer = (EditText) findViewById(R.id.tEtxtServer);
		m_tEtxtPort = (EditText) findViewById(R.id.tEtxtPort);
		m_tEtxtConfFactory = (EditText) findViewById(R.id.tEtxtConfFactory);
		m_tSpinTransport = (Spinner) findViewById(R.id.tSpinTransport);
		m_tSpinVia = (Spinner) findViewById(R.id.tSpinVia);
		m_tChkbxKeepAlive = (CheckBox) findViewById(R.id.tChkbxKeepAlive);
		m_tChkbxConInit = (CheckBox) findViewById(R.id.tChkbxConInit);
		m_tChkbxPrecondition = (CheckBox) findViewById(R.id.tChkbxPrecondition);
		m_tChkbxMultPdn = (CheckBox) findViewById(R.id.tChkbxMultPdn);
		m_tEtxtActUrl = (EditText) findViewById(R.id.tEtxtActUrl);
		m_tEtxtActKey = (EditText) findViewById(R.id.tEtxtActKey);
		m_tEtxtRegInt = (EditText) findViewById(R.id.tEtxtRegInt);
		m_tEtxtLocalPort = (EditText) findViewById(R.id.tEtxtLocalPort);
		m_tEtxtDeviceNumber = (EditText) findViewById(R.id.tEtxtDeviceNumber);
		m_tEtxtOutboundPxy = (EditText) findViewById(R.id.tEtxtOutboundPxy);
		
		m_tEtxtStunServer = (EditText) findViewById(R.id.tEtxtStunServer);
		m_tEtxtStunServerBakup = (EditText) findViewById(R.id.tEtxtStunServerBakup);
		m_tEtxtNatKeepAliveTimer	=	(EditText) findViewById(R.id.tEtxtNatKeepAliveTimer);
		m_tEtxtTurnServer	=	(EditText) findViewById(R.id.tEtxtTurnServer);
		m_tCkhbxEnableIce	=	(CheckBox) findViewById(R.id.tCkhbxEnableIce);
		
		m_tEtxtSesTimeOut	=	(EditText) findViewById(R.id.tEtxtSesTimeOut);
		m_tEtxtReconnectDelay	=	(EditText) findViewById(R.id.tEtxtReconnectDelay);
		m_tChkbxEnableSRTP = (CheckBox) findViewById(R.id.tChkbxEnableSRTP);
		m_tEtxtSesExpiry	=	(EditText) findViewById(R.id.tEtxtSesExpiry);
		m_tEtxtSessionRetryInterval	=	(EditText) findViewById(R.id.tEtxtSessionRetryInterval);
		
		m_tEtxtRefreshInterval = (EditText)findViewById(R.id.tEtxtRefreshInterval);
		m_tEtxtKeepAliveInter = (EditText)findViewById(R.id.tEtxtKeepAliveInter);
		

		// The adapters take the label arrays in order, so spinner positions line up with the
		// indexes into D and F used on save.
		ArrayAdapter<String> tAdaptertransport = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, D);
		tAdaptertransport.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the tAdaptertransport to spinner
		m_tSpinTransport.setAdapter(tAdaptertransport);

		ArrayAdapter<String> tAdapterVia = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, F);
		tAdapterVia.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the tAdapterVia to spinner
		m_tSpinVia.setAdapter(tAdapterVia);
		// "None", "DNS NAPTR+SRV"
		ArrayAdapter<String> tAdapterCompatibility = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, E);
		tAdapterCompatibility.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		m_tEtxtServer.setText(m_tSettings.getString(ConfigKeys.NETWORK_SERVER,"demo1.sip-service.example"));
		m_tEtxtPort.setText(Integer.toString(m_tSettings.getInt(ConfigKeys.NETWORK_PORT, 6000)));
		m_tEtxtConfFactory.setText(m_tSettings.getString(ConfigKeys.NETWORK_CONFERENCE_FACTORY,"sip:Conference-Factory@sip-service.example"));
		m_tEtxtRegInt.setText(Integer.toString(m_tSettings.getInt(ConfigKeys.NETWORK_REGISTRATION_INTERVAL,3600)));
		// These numeric defaults (6000, 3600, 6001) are the same numbers onPause falls back to
		// when a field does not parse.
		m_tEtxtLocalPort.setText(Integer.toString(m_tSettings.getInt(ConfigKeys.NETWORK_LOCAL_PORT,6001)));

		// Unset keys default to the first label, so a fresh install shows TCP and PROXY.
		m_tSpinTransport.setSelection(getIndex(m_tSettings.getString(ConfigKeys.NETWORK_TRANSPORT, D[0]), D));
		m_tSpinVia.setSelection(getIndex(m_tSettings.getString(ConfigKeys.NETWORK_VIA, F[0]), F));
		
		m_tChkbxKeepAlive.setChecked(m_tSettings.getBoolean(ConfigKeys.NETWORK_KEEP_ALIVE,false));
		//By default, connection initiated is set to true
		boolean bRet = m_tSettings.getBoolean(ConfigKeys.NETWORK_CONNECTION_INITIATED,true);
		DebugLog.logInfo("SmartChat:ScreenNetwork","is keep is set"+bRet);
		if(bRet == true)
		m_tChkbxConInit.setChecked(true);
		else
			m_tChkbxConInit.setChecked(false);
		bRet = m_tSettings.getBoolean(ConfigKeys.NETWORK_PRECONDITION,false);
		DebugLog.logInfo("SmartChat:ScreenNetwork","is Precondition is set"+bRet);
		if(bRet == true)
			m_tChkbxPrecondition.setChecked(true);
		else
			m_tChkbxPrecondition.setChecked(false);
		m_tChkbxMultPdn.setChecked(m_tSettings.getBoolean(ConfigKeys.NETWORK_MULTIPLE_PDN,false));
		
		// This lookup defaults to "tcp" rather than D[0], which equalsIgnoreCase treats alike. TCP
		// or UDP enables the multiple-PDN box, TLS disables it, and TCPoIPSec or UDPoIPSec leave
		// its enabled state as the layout set it.
		String szTransport = m_tSettings.getString(ConfigKeys.NETWORK_TRANSPORT,"tcp");
		DebugLog.logInfo("SmartChat:ScreenNetwork",szTransport);
		if(szTransport.equalsIgnoreCase("TCP")||szTransport.equalsIgnoreCase("UDP"))
		{
			m_tChkbxMultPdn.setEnabled(true);
		}
		else if(szTransport.equalsIgnoreCase("TLS"))
		{
			m_tChkbxMultPdn.setEnabled(false);
		}
		
		// The activation, device number and proxy fields show built-in defaults only while their
		// keys are unset.
		m_tEtxtActUrl.setText(m_tSettings.getString(ConfigKeys.ACTIVATION_URL,"https://activation.sip-service.example/activation-server/2.0/activate"));
		m_tEtxtActKey.setText(m_tSettings.getString(ConfigKeys.ACTIVATION_KEY,ConfigKeys.DEFAULT_ACTIVATION_KEY));
		
		m_tEtxtDeviceNumber.setText(m_tSettings.getString(ConfigKeys.NETWORK_DEVICE_NUMBER,"31012000102FFFFFFF"));
		m_tEtxtOutboundPxy.setText(m_tSettings.getString(ConfigKeys.NETWORK_OUTBOUND_PROXY,"sip:+15550001234@172.18.50.46"));
		
		AppLibRegistry.getAppHost();
		m_tEtxtStunServer.setText(m_tSettings.getString(ConfigKeys.STUN_SERVER,""));
		// The backup STUN server and the TURN server default to ConfigKeys constants, while the
		// primary STUN server defaults to empty.
		m_tEtxtStunServerBakup.setText(m_tSettings.getString(ConfigKeys.STUN_SERVER_BACKUP,ConfigKeys.DEFAULT_STUN_SERVER_BACKUP));
		m_tEtxtNatKeepAliveTimer.setText(Integer.toString(m_tSettings.getInt(ConfigKeys.NAT_KEEP_ALIVE_TIMER, 0)));
		m_tEtxtTurnServer.setText(m_tSettings.getString(ConfigKeys.TURN_SERVER,ConfigKeys.DEFAULT_TURN_SERVER));
		
		// ICE shows as on when its key is unset.
		m_tCkhbxEnableIce.setChecked(m_tSettings.getBoolean(ConfigKeys.ENABLE_ICE,true));
		
		m_tEtxtSesTimeOut.setText(Integer.toString(m_tSettings.getInt(ConfigKeys.SESSION_TIMEOUT, 100)));
		m_tEtxtReconnectDelay.setText(Integer.toString(m_tSettings.getInt(ConfigKeys.RECONNECT_DELAY, 0)));
		m_tEtxtSesExpiry.setText(Integer.toString(m_tSettings.getInt(ConfigKeys.SESSION_EXPIRY, 120)));
		m_tEtxtSessionRetryInterval.setText(Integer.toString(m_tSettings.getInt(ConfigKeys.SESSION_RETRY_INTERVAL, 0)));
		m_tEtxtRefreshInterval.setText(Integer.toString(m_tSettings.getInt(ConfigKeys.REFRESH_INTERVAL,600)));
		m_tEtxtKeepAliveInter.setText(Integer.toString(m_tSettings.getInt(ConfigKeys.KEEP_ALIVE_INTERVAL, 15)));
		// SRTP is kept as a string, not a boolean; only "true" in any letter case checks the box,
		// and any other text leaves it unchecked.
		String szSrtp = m_tSettings.getString(ConfigKeys.ENABLE_SRTP,"false");
		if(szSrtp.equalsIgnoreCase("true"))
		{
			m_tChkbxEnableSRTP.setChecked(true);
		}
		else
		{
			m_tChkbxEnableSRTP.setChecked(false);
		}
		
		// Listeners are attached only after every field, selection and check state is set above,
		// so that filling runs with none registered.
		registerTextChangeListener(m_tEtxtServer);
		registerTextChangeListener(m_tEtxtPort);
		registerTextChangeListener(m_tEtxtRegInt);
		registerTextChangeListener(m_tEtxtLocalPort);
		registerItemSelectListener(m_tSpinTransport);
		registerItemSelectListener(m_tSpinVia);
		registerCheckChangeListener(m_tChkbxKeepAlive);
		registerCheckChangeListener(m_tChkbxConInit);
		registerCheckChangeListener(m_tChkbxPrecondition);
		registerCheckChangeListener(m_tChkbxMultPdn);
		registerTextChangeListener(m_tEtxtActUrl);
		registerTextChangeListener(m_tEtxtActKey);
		registerTextChangeListener(m_tEtxtConfFactory);
		registerTextChangeListener(m_tEtxtDeviceNumber);
		registerTextChangeListener(m_tEtxtOutboundPxy);
		
		registerTextChangeListener(m_tEtxtStunServer);
		registerTextChangeListener(m_tEtxtStunServerBakup);
		registerTextChangeListener(m_tEtxtNatKeepAliveTimer);
		registerTextChangeListener(m_tEtxtTurnServer);
		registerTextChangeListener(m_tEtxtSesTimeOut);
		registerTextChangeListener(m_tEtxtReconnectDelay);
		registerCheckChangeListener(m_tCkhbxEnableIce);
		registerCheckChangeListener(m_tChkbxEnableSRTP);
		
		
		registerTextChangeListener(m_tEtxtSesExpiry);
		registerTextChangeListener(m_tEtxtSessionRetryInterval);
		registerTextChangeListener(m_tEtxtRefreshInterval);
		registerTextChangeListener(m_tEtxtKeepAliveInter);
	}

	@Override
	protected void onPause() {
		if (changed == true) {
			// Text fields are trimmed and saved even when empty, so an emptied server field stores
			// "" rather than the default shown for an unset key.
			m_tSettings.putString(ConfigKeys.NETWORK_SERVER,m_tEtxtServer.getText().toString().trim());
			// Each numeric field falls back to a fixed default, not the stored value, when its
			// text does not parse: a port of "abc" saves 6000, and an empty registration interval
			// saves 3600.
			m_tSettings.putInt(ConfigKeys.NETWORK_PORT, StringUtils.parseInt(m_tEtxtPort.getText().toString().trim(), 6000));
			m_tSettings.putInt(ConfigKeys.NETWORK_REGISTRATION_INTERVAL, StringUtils.parseInt(m_tEtxtRegInt.getText().toString().trim(), 3600));
			m_tSettings.putInt(ConfigKeys.NETWORK_LOCAL_PORT, StringUtils.parseInt(m_tEtxtLocalPort.getText().toString().trim(), 6001));
			// Stores the label, not the position: position 2 saves "TLS".
			m_tSettings.putString(ConfigKeys.NETWORK_TRANSPORT, D[m_tSpinTransport.getSelectedItemPosition()]);
			
			// Reads back the transport just written and applies the same enable rule as onCreate
			// to the multiple-PDN box; its checked state is still saved below, whatever that
			// outcome is.
			String szTransport = m_tSettings.getString(ConfigKeys.NETWORK_TRANSPORT,"tcp");
			DebugLog.logInfo("SmartChat:ScreenNetwork",szTransport);
			if(szTransport.equalsIgnoreCase("TCP")||szTransport.equalsIgnoreCase("UDP"))
			{
				m_tChkbxMultPdn.setEnabled(true);
			}
			else if(szTransport.equalsIgnoreCase("TLS"))
			{
				m_tChkbxMultPdn.setEnabled(false);
			}
			
			m_tSettings.putString(ConfigKeys.NETWORK_VIA, F[m_tSpinVia.getSelectedItemPosition()]);
			m_tSettings.putBoolean(ConfigKeys.NETWORK_KEEP_ALIVE, m_tChkbxKeepAlive.isChecked());
			m_tSettings.putBoolean(ConfigKeys.NETWORK_CONNECTION_INITIATED, m_tChkbxConInit.isChecked());
			m_tSettings.putBoolean(ConfigKeys.NETWORK_PRECONDITION, m_tChkbxPrecondition.isChecked());
			m_tSettings.putBoolean(ConfigKeys.NETWORK_MULTIPLE_PDN, m_tChkbxMultPdn.isChecked());
			// The single activation URL field is written to both ACTIVATION_URL and
			// SECONDARY_ACTIVATION_URL, so the two keys hold the same text after a save.
			m_tSettings.putString(ConfigKeys.ACTIVATION_URL,m_tEtxtActUrl.getText().toString().trim());
			m_tSettings.putString(ConfigKeys.SECONDARY_ACTIVATION_URL,m_tEtxtActUrl.getText().toString().trim());
			m_tSettings.putString(ConfigKeys.ACTIVATION_KEY,m_tEtxtActKey.getText().toString().trim());
			
			m_tSettings.putBoolean(ConfigKeys.ENABLE_ICE,m_tCkhbxEnableIce.isChecked());
			
			m_tSettings.putString(ConfigKeys.NETWORK_CONFERENCE_FACTORY,m_tEtxtConfFactory.getText().toString().trim());
			m_tSettings.putString(ConfigKeys.NETWORK_DEVICE_NUMBER,m_tEtxtDeviceNumber.getText().toString().trim());
			m_tSettings.putString(ConfigKeys.NETWORK_OUTBOUND_PROXY,m_tEtxtOutboundPxy.getText().toString().trim());
			
			m_tSettings.putString(ConfigKeys.STUN_SERVER,m_tEtxtStunServer.getText().toString().trim());
			m_tSettings.putString(ConfigKeys.STUN_SERVER_BACKUP, m_tEtxtStunServerBakup.getText().toString().trim());
			// The NAT keep-alive timer falls back to 0, matching the default onCreate shows.
			m_tSettings.putInt(ConfigKeys.NAT_KEEP_ALIVE_TIMER,StringUtils.parseInt(m_tEtxtNatKeepAliveTimer.getText().toString().trim(), 0));
			m_tSettings.putString(ConfigKeys.TURN_SERVER, m_tEtxtTurnServer.getText().toString().trim());
			
			// Session fallbacks are timeout 100, expiry 120, refresh 600 and keep-alive 15, with
			// reconnect delay and retry interval at 0, matching the defaults onCreate shows.
			m_tSettings.putInt(ConfigKeys.SESSION_TIMEOUT, StringUtils.parseInt(m_tEtxtSesTimeOut.getText().toString().trim(),100));
			m_tSettings.putInt(ConfigKeys.RECONNECT_DELAY, StringUtils.parseInt(m_tEtxtReconnectDelay.getText().toString().trim(), 0));
			
			m_tSettings.putInt(ConfigKeys.SESSION_EXPIRY, StringUtils.parseInt(m_tEtxtSesExpiry.getText().toString().trim(),120));
			m_tSettings.putInt(ConfigKeys.SESSION_RETRY_INTERVAL, StringUtils.parseInt(m_tEtxtSessionRetryInterval.getText().toString().trim(), 0));
			
			m_tSettings.putInt(ConfigKeys.REFRESH_INTERVAL, StringUtils.parseInt(m_tEtxtRefreshInterval.getText().toString().trim(), 600));
			m_tSettings.putInt(ConfigKeys.KEEP_ALIVE_INTERVAL, StringUtils.parseInt(m_tEtxtKeepAliveInter.getText().toString().trim(), 15));
			// Mirrors the string form read in onCreate: checked saves "true", and unchecked saves
			// "false".
			if(m_tChkbxEnableSRTP.isChecked()){
				
				m_tSettings.putString(ConfigKeys.ENABLE_SRTP,"true");
			} 
			else { 
				
				m_tSettings.putString(ConfigKeys.ENABLE_SRTP,"false");
				
			}
			
			// Success needs no action; only a failed save is logged.
			if (m_tSettings.isSaved()) {
			} else {
				DebugLog.logError("SmartChat:ScreenNetwork","Failed to commit() configuration");
			}
			// Cleared so a later pause without a flagged edit writes nothing.
			changed = false;
		}
		super.onPause();
	}
	

}
