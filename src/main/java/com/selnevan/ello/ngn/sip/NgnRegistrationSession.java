/*
 * Builds the native registration session and, all within the constructor, fills the REGISTER
 * contact capabilities and headers from settings, the passed feature set and access-network info.
 * Each feature flag either adds its tag and sets the matching
 * RegistrationRulesUtil.PendingRegFeatureTags field true, or sets that field false. The register
 * overloads and unregister then only delegate to the native session, so everything they send is
 * fixed at construction.
 */
package com.selnevan.ello.ngn.sip;

import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.RegistrationSession;
import org.doubango.tinyWRAP.SipSession;

public final class NgnRegistrationSession extends NgnSipSession {
	/**
	 * The PANI value read by the last constructor run, stored even when null.
	 */
	public static String paniHeader ;
	
	private final RegistrationSession registrationSession;
	
	/**
	 * featCapsSupp may be null; then no feature tags are added and the PendingRegFeatureTags
	 * fields keep their earlier values.
	 */
	public NgnRegistrationSession(SecureSipStack stack,RegistrationRulesUtil.FeatureCaps featCapsSupp) {		
		super(stack);
		NgnSettings settings = Engine.initMediaStack().getSettings();
		// create registration session
		this.registrationSession = new RegistrationSession(stack);
		// The sig-comp id matches the stack's; the expiry set next falls back to 600 when the
		// setting is missing.
		super.setSigCompId(stack.getSigCompId());
		
		// update expires
		this.registrationSession.setExpires(Engine.initMediaStack().getSettings().getInt(ConfigKeys.REGISTRATION_EXPIRES, 600));
		this.registrationSession.setSilentHangup(true);
		// The carrier rules are fetched here but used only later, to name the PLANI header.
		CarrierRules carrierRules = AppLibRegistry.getAppHost();
		DebugLog.logInfo("SmartChat:NgnRegistrationSession", "AVPF is not set");
		this.registrationSession.setUseOfAVPFInSDP(false);
		DebugLog.logInfo("SmartChat:NgnRegistrationSession", "All Codecs is set");
		this.registrationSession.setCodecSettings(true);
		// ICSI tags accumulate in this string as one quoted, comma-separated list.
		String atIcsiRegistrationTags = "";
		if (featCapsSupp != null) {
			DebugLog.logDebug("SmartChat:NgnRegistrationSession", "featCapsSupp.isChatFeatureEnabled : " + featCapsSupp.isChatFeatureEnabled);			
			if (featCapsSupp.isChatFeatureEnabled) {
				super.addCaps("+g.3gpp.iari-ref=\"urn%3Aurn-7%3A3gpp-application.ims.iari.rcse.im\"");
				atIcsiRegistrationTags = atIcsiRegistrationTags + "\"" + "urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.session,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.msg,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.deferred";
				RegistrationRulesUtil.PendingRegFeatureTags.chat = true;
			}else{
				RegistrationRulesUtil.PendingRegFeatureTags.chat = false;
			
			}				
			DebugLog.logDebug("SmartChat:NgnRegistrationSession", "featCapsSupp.isWiFiCallingFeatureEnabled : " + featCapsSupp.isWiFiCallingFeatureEnabled);
			if (featCapsSupp.isWiFiCallingFeatureEnabled) {
				// Example: with chat and WiFi calling both on, the list becomes a quote, the three
				// chat URNs, a comma, the mmtel URN and a closing quote; with only WiFi calling
				// on, it is the mmtel URN alone in quotes.
				if ("".equalsIgnoreCase(atIcsiRegistrationTags)) {
					atIcsiRegistrationTags = atIcsiRegistrationTags + "\"" + "urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel";
				} else {
					atIcsiRegistrationTags = atIcsiRegistrationTags + "," + "urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel";
				}
				RegistrationRulesUtil.PendingRegFeatureTags.mmtel = true;
			}else{
				RegistrationRulesUtil.PendingRegFeatureTags.mmtel = false;
				
			}	
				
			// The closing quote is added only when a list was opened, so with neither feature the
			// string stays empty and no icsi-ref or q cap is sent.
			if (!"".equalsIgnoreCase(atIcsiRegistrationTags)) {
				atIcsiRegistrationTags = atIcsiRegistrationTags + "\"";
				
			}
			DebugLog.logDebug("SmartChat:NgnRegistrationSession", "icsiRegistratrationTags : " + atIcsiRegistrationTags);		
			if(!atIcsiRegistrationTags.isEmpty()){
				super.addCaps("+g.3gpp.icsi-ref=" + atIcsiRegistrationTags);
				/*
				 * Set a lesser QVALUE for this dynamic tag. To enable higher
				 * preference of IMS strings
				 */
					super.addCaps("q=0.1");
			}
			
			String wIpCall;
			
			DebugLog.logDebug("SmartChat:NgnRegistrationSession", "featCapsSupp.isElloCallingFeatureEnabled : " + featCapsSupp.isElloCallingFeatureEnabled);
			if (featCapsSupp.isElloCallingFeatureEnabled) {
				// send the ipcall tag 
				DebugLog.logDebug("SmartChat:NgnRegistrationSession", "isElloCallingFeatureEnabled : send the ipcall tag in registration request");

				wIpCall = "+g.gsma.rcs.ipcall";
				super.addCaps(wIpCall);
				RegistrationRulesUtil.PendingRegFeatureTags.ipCall = true;
			}else{
				RegistrationRulesUtil.PendingRegFeatureTags.ipCall = false;
				
			}
			
			DebugLog.logDebug("SmartChat:NgnRegistrationSession", "featCapsSupp.isWiFiSMSEnabled : " + featCapsSupp.isWiFiSMSEnabled);
			if (featCapsSupp.isWiFiSMSEnabled) {
				// send the sms tag 
				DebugLog.logDebug("SmartChat:NgnRegistrationSession", "isWiFiSMSEnabled : send the sms tag in registration request");

				super.addCaps("+g.3gpp.smsip");
				RegistrationRulesUtil.PendingRegFeatureTags.wifiSms = true;
			}else{
				RegistrationRulesUtil.PendingRegFeatureTags.wifiSms = false;
				
			}
		}		
		
		//Handout feature capability to be included during registration, if enabled in config
		int ho_switch = settings.getInt(ConfigKeys.HANDOUT_MODE, 0);
		// HANDOUT_MODE defaults to 0; any value other than AvCallManager.stateNone adds the WLAN
		// access-type cap.
		if (ho_switch!=AvCallManager.stateNone) {
			DebugLog.logDebug("SmartChat:NgnRegistrationSession", "Handout enabled; so including HO Feature Cap");
			super.addCaps("+g.3gpp.accesstype=\"wlan\"");
		} else {
			DebugLog.logDebug("SmartChat:NgnRegistrationSession", "Handout disabled --not including HO Feature Cap");
		}
		
		// reg-id=1 and the sip.instance cap are added on every registration, whatever the
		// features.
		super.addCaps("reg-id=1");
		String hdrValue = AppUtils.getPani();
		// Stored before the null check, so readers see null when no PANI was available.
		NgnRegistrationSession.paniHeader = hdrValue;
		// P-Access-Network-Info is sent only when a PANI exists, and PLANI is tried only after it.
		if(hdrValue!=null){
			DebugLog.logDebug("SmartChat:NgnRegistrationSession", "PANI headerValue : " +hdrValue);
			super.addHeader("P-Access-Network-Info",hdrValue);
			// PLANI is read only for WLAN access info. Its header name comes from
			// carrierRules.getDomain(), so it is read only when carrierRules is non-null.
			if(carrierRules != null && hdrValue.contains("i-wlan-node-id")){
				if((hdrValue = AppUtils.getPlani())!=null){
					super.addHeader(carrierRules.getDomain(), hdrValue);
					DebugLog.logDebug("SmartChat:NgnRegistrationSession", "Added PLANI value is " + hdrValue);
				}else {
					DebugLog.logDebug("SmartChat:NgnRegistrationSession", "Not able to read the PLANI value");
				}
			}
		}
		
		super.addCapsWithValue("+sip.instance", AppUtils.getSipInstance());

		// TLS sec-agree defaults to false and SRTP to DEFAULT_SEC_AGREE_SRTP.
		boolean secAgreeTLS = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.SEC_AGREE_TLS, false);
		DebugLog.logDebug("SmartChat/SecureSipStack", "secAgreeTLS Status: " + secAgreeTLS);
		boolean secAgreeSRTP = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.SEC_AGREE_SRTP, ConfigKeys.DEFAULT_SEC_AGREE_SRTP);
		String headerString = null;
		// Four cases: both on sends Security-Client "tls;sdes-srtp;mediasec" with Require and
		// Proxy-Require "mediasec;sec-agree"; SRTP only drops tls and sec-agree; TLS only sends
		// "tls" with sec-agree; both off adds none of these headers.
		if (secAgreeTLS && secAgreeSRTP) {
			headerString = "tls;sdes-srtp;mediasec";
			super.addHeader("Security-Client", headerString);
			super.addHeader("Require", "mediasec;sec-agree");
			super.addHeader("Proxy-Require", "mediasec;sec-agree");
		} else if (secAgreeSRTP) {
			headerString = "sdes-srtp;mediasec";
			super.addHeader("Security-Client", headerString);
			super.addHeader("Require", "mediasec");
			super.addHeader("Proxy-Require", "mediasec");
		} else if (secAgreeTLS) {
			super.addHeader("Require", "sec-agree");
			headerString = "tls";
			super.addHeader("Security-Client", headerString);
			super.addHeader("Proxy-Require", "sec-agree");
		}
	}
	
	@Override
	protected final SipSession getSipSession() {
		return this.registrationSession;
	}
	
	/**
	 * Sends with the headers and caps built in the constructor; the overload below also passes an
	 * ActionConfig for that one request.
	 */
	public final boolean register() {
		return this.registrationSession.register_();
	}
	
	public final boolean register(ActionConfig config) {
		return this.registrationSession.register_(config);
	}
	
	public final boolean unregister() {
		return this.registrationSession.unRegister();
	}
}
