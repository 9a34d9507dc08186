/*
 * Builds a ConfigurationDetails object from a provisioning XML document as a SAX handler.
 * startDocument creates a fresh details object and empties the static values list. Each
 * startElement call matches a parm element by its name attribute, then copies, converts and logs
 * its value attribute into one field. endElement clears the flags that mark whether parsing is
 * inside a VERS or TOKEN characteristic, and those flags decide which field a parm named validity
 * fills. Two more flags record explicit USSD and supplementary-service routing so the general MMI
 * routing parm never overrides them, in either order; afterwards getDetails returns the result and
 * values holds the stored values as strings in document order.
 */
package com.selnevan.ello.activation;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.ui.util.AvCallManager;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handed to a SAX parser as its content handler. Per-document state lives in instance fields, but
 * values is static, so two handlers parsing at the same time append to one shared list.
 */
public final class ConfigurationXmlHandler extends
        DefaultHandler {
    
    /**
     * Result of the current or most recent parse. It is null until startDocument runs and is
     * replaced by a new object at the start of each document, so an object returned earlier by
     * getDetails is not written by a later parse.
     */
    private ConfigurationDetails details;
    /**
     * Every stored value, appended as a string in the order parm elements are met. Each matched
     * parm adds one entry, except MMICommandRouting, which adds three; numbers and booleans go in
     * through String.valueOf, so a MaxUsers value of 5 adds "5". Because the list is static it is
     * shared by all instances and emptied by each startDocument.
     */
    public static List<String> values = new ArrayList<String>();
    /**
     * Route codes written into the routing fields: 1 for routeOverCellular, 2 for routeOverIP, and
     * 0 for any other routing text.
     */
    public static int DEFAULT_ROUTE = 0x0000;
    public static int CELLULAR_ROUTE = 0x0001;
    public static int IP_ROUTE = 0x0002;
    

    
    /**
     * True from the start of a characteristic element of type VERS until the next closing
     * characteristic element; while set, a parm named validity goes to details.validity as a
     * string.
     */
    private boolean inVersionCharacteristic = false;
    /**
     * True from the start of a TOKEN characteristic until the next closing characteristic element;
     * while set, and while the version flag is clear, a parm named validity is parsed as a long
     * into details.tokenValidity.
     */
    private boolean inTokenCharacteristic = false;
    
    /**
     * Set once a UssdCommandRouting parm is read; it stops a later MMICommandRouting parm from
     * overwriting mmiRoutingCellular. Neither this flag nor suppServRouteSet is reset by
     * startDocument, so a handler reused for a second document keeps them from the first.
     */
    private boolean ussdRouteSet = false;
    /**
     * Set once a SuppServCommandRouting parm is read; it stops a later MMICommandRouting parm from
     * overwriting mmiRoutingOther.
     */
    private boolean suppServRouteSet = false;   
    

    /**
     * No parse state is set up here; details stays null until the parser calls startDocument.
     */
    public ConfigurationXmlHandler() {       
        super();
    }

   
   

    /**
     * Returns the object filled by the last parse. Read it after the parser returns: during a
     * parse it is only partly filled, and before any parse it is null.
     */
    public ConfigurationDetails getDetails() {
        return details;
    }


    /**
     * Nothing is finished at the end of the document, because every field is written as its
     * element starts, so details is already complete when this runs.
     */
    @Override
    public void endDocument() {
    } // -- endDocument



    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        
        
    	// Any closing characteristic element ends the VERS section if that flag is set, even when
    	// the tag closes a characteristic nested inside it. The TOKEN flag is cleared only when
    	// the version flag was not set, so with both set one closing tag clears only the version
    	// flag.
    	if(localName.equals("characteristic") && inVersionCharacteristic){
       		 DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "version validity reset");
       		 inVersionCharacteristic = false;
   		}else{
   			if (localName.equals("characteristic") && inTokenCharacteristic){
   				DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "token validity reset");
   				 inTokenCharacteristic = false;
   			 }
   		}
        
    } // -- endElement


    @Override
    public void startDocument() {
        // A new object per document means fields absent from this document keep whatever a new
        // ConfigurationDetails starts with, not values from an earlier parse.
        details = new ConfigurationDetails();
        // Emptying the shared list here keeps it limited to the values of the current document.
        values.clear();
    }// -- startDocument

    /**
     * Runs for every opening tag. The if/else chain tests the parm name in a fixed order and the
     * first matching branch wins, so each element fills at most one field. Elements that match no
     * branch, including parm elements with no name attribute, are ignored. Names from version to
     * discoveryPwd are compared case-sensitively with equals; from NetworkName on they use
     * equalsIgnoreCase, except SMS_SegmentSize.
     */
    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) {

    	// Matching uses localName, which SAX parsers fill in when they are namespace-aware. The
    	// version parm is taken wherever it appears, not only inside a VERS characteristic.
    	if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("version")){
       		details.version = atts.getValue("value");
       		values.add(details.version);
       		 DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.version : " + details.version);
       		 
       	}else if(localName.equals("characteristic") && atts.getValue("type").equals("VERS")){
       		 
       		// Enters the VERS section. Until the next closing characteristic element, the branch
       		// just below takes any parm named validity.
       		inVersionCharacteristic = true;
       			
   		}else if(localName.equals("parm") && atts.getValue("name") != null 
   	                && atts.getValue("name").equals("validity") && inVersionCharacteristic) {
   			
   			// Version validity is kept as the raw string. This branch is tested before the
   			// token-validity branch, so while both flags are set a validity parm lands here.
   			details.validity = atts.getValue("value");
   			values.add(details.validity);
   			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.validity : " + details.validity);
   			
  		}else if(localName.equals("characteristic") && atts.getValue("type").equals("TOKEN")){
       		 
      		
   			// Marks the TOKEN section so that the later validity branch parses its value as a
   			// long.
   			inTokenCharacteristic = true;
   			
       	}else if(localName.equals("parm") && atts.getValue("name") != null 
   	                && atts.getValue("name").equals("token")) {
   			
   			// The token parm is accepted anywhere, not only inside a TOKEN characteristic.
   			details.token = atts.getValue("value");
   			values.add(details.token);
   			// Only the hashCode of the token reaches the log. String.valueOf turns a missing value
   			// into the text null, so the hashCode call still has a string to work on.
   			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.token : " + String.valueOf(details.token).hashCode());
   			
   			// Saves right away through the settings that Engine.initMediaStack() hands back,
   			// passing details as it stands now. Fields whose parms come later in the document are
   			// not yet set at this call, and a second token parm causes a second call.
   			ConfigurationDetails.saveTokenInDb(Engine.initMediaStack().getSettings(), details);
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
	                && atts.getValue("name").equals("validity") && inTokenCharacteristic) {
			
			// Parsed with Long.parseLong, so 86400 becomes 86400L, while an empty or non-numeric
			// value throws NumberFormatException out of startElement and out of the parse. A
			// validity parm outside both VERS and TOKEN sections matches no branch and is ignored.
			details.tokenValidity = Long.parseLong(atts.getValue("value"));
			values.add(String.valueOf(details.tokenValidity));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.tokenValidity : " + atts.getValue("value"));
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("AppID")) {
			// From here most branches copy the value attribute unchanged. If the attribute is
			// absent, the field becomes null and null is added to values.
			details.appId = (atts.getValue("value"));
			values.add(details.appId);
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.appId : " + details.appId);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("Name")) {
			details.name = (atts.getValue("value"));
			values.add(details.name);
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.name : " + details.name);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("AppRef")) {
			details.appRef = (atts.getValue("value"));
			values.add(details.appRef);
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.appRef : " + details.appRef);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("Private_User_Identity")) {
  			details.privateUserIdentity = (atts.getValue("value"));
  			values.add(details.privateUserIdentity);
  			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.impi : " + details.privateUserIdentity);
  			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
	                && atts.getValue("name").equals("Public_User_Identity")) {
			details.publicUserIdentity = (atts.getValue("value"));
			values.add(details.publicUserIdentity);
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.impu : " + details.publicUserIdentity);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("Home_network_domain_name")) {
			details.domain = (atts.getValue("value"));
			values.add(details.domain);
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.domain : " + details.domain);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("Address")) {
			details.pcscfAddress = (atts.getValue("value"));
			values.add(details.pcscfAddress);
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.pcscfAddress : " + details.pcscfAddress);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("AddressType")) {
			details.pcscfAddressType = (atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.pcscfAddressType : " + details.pcscfAddressType);
			values.add(details.pcscfAddressType);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("AuthType")) {
			details.authType = (atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.authType : " + details.authType);
			values.add(details.authType);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("Realm")) {
			details.realm = (atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.realm : " + details.realm);
			values.add(details.realm);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("UserName")) {
			details.userName = (atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.userName : " + details.userName);
			values.add(details.userName);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("UserPwd")) {
			details.userPassword = (atts.getValue("value"));
			// Only the password's hashCode is logged; the plain value still goes into values like
			// every other field.
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.userPwd : " + details.userPassword.hashCode());
			values.add(details.userPassword);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("PCSCFPort")) {
			details.pcscfPort = (atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.pcscfport : " + details.pcscfPort);
			values.add(details.pcscfPort);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("TLSPort")) {
			details.tlsPort = (atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.tlsPort : " + details.tlsPort);
			values.add(details.tlsPort);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("conf-fcty-uri")) {
			// conf-fcty-uri fills conferenceFactoryUri, a different field from
			// conferenceFactoryIdentity, which Conference_Factory_URI fills further down.
			details.conferenceFactoryUri = (atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.confFacUri : " + details.conferenceFactoryUri);
			values.add(details.conferenceFactoryUri);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("wifiSignalling")) {
			String srtpWifiSignalling = (atts.getValue("value"));
			// substring(4) keeps everything after the first four characters: a seven-character
			// value leaves three characters, a four-character value leaves an empty string, and a
			// value shorter than four throws StringIndexOutOfBoundsException.
			details.sipTransport = srtpWifiSignalling.substring(4);
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.wifiSignalling : " + details.sipTransport);
			values.add(details.sipTransport);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("wifiRTMedia")) {
			// The wifiRTMedia value is stored as given in srtpMode, with no conversion.
			details.srtpMode = (atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.wifiRTMedia : " + details.srtpMode);
			values.add(details.srtpMode);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("SecondaryIMSI")) { 
			// The SecondaryIMSI value is stored in the field named secondaryUri.
			details.secondaryUri = (atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.secondaryImsi : " + details.secondaryUri);
			values.add(details.secondaryUri);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("ChatAuth")) { 
			String attributeValue = (atts.getValue("value"));
			// Only the text 1 or 0 changes chatAuth. Any other value leaves the field as it was,
			// and values then receives that earlier state, so a value of yes adds whatever
			// chatAuth already held.
			if (attributeValue.equalsIgnoreCase("1"))
				{
				details.chatAuth = true;
				}
			else if(attributeValue.equalsIgnoreCase("0"))
				{
				details.chatAuth = false;
				}
			
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.isChatServiceEnb : " + details.chatAuth);
			values.add(String.valueOf(details.chatAuth));
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("GroupChatAuth")) { 
			String attributeValue = (atts.getValue("value"));
			// Same 1-or-0 rule as ChatAuth, applied to groupChatAuth; other text leaves the field
			// unchanged.
			if (attributeValue.equalsIgnoreCase("1"))
				{
				details.groupChatAuth = true;
				}
			else if (attributeValue.equalsIgnoreCase("0"))
				{
				details.groupChatAuth = false;
				}
			
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.isGroupChatServiceEnb : " + details.groupChatAuth);
			values.add(String.valueOf(details.groupChatAuth));
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("rcsIPVoiceCallAuth")) {
			// rcsIPVoiceCallAuth and VoiceCallAuth are kept as raw strings in callingServiceCode
			// and groupCallingServiceCode, without the 1-or-0 conversion used for the chat flags.
			details.callingServiceCode = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.elloCallingService : " + details.callingServiceCode);
			values.add(details.callingServiceCode);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("VoiceCallAuth")) {
			details.groupCallingServiceCode = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.wifiCallingService : " + details.groupCallingServiceCode);
			values.add(details.groupCallingServiceCode);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("discoveryServer")) {
			details.discoverServerImpi = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.discoverserver : " + details.discoverServerImpi);
			values.add(details.discoverServerImpi);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equals("discoveryPwd")) {
			// discoveryPwd is stored and added to values, but unlike the other branches it is not
			// logged.
			details.discoveryPassword = atts.getValue("value");
			values.add(details.discoveryPassword);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("NetworkName")) {
			// From this branch on, names are matched ignoring case, so networkname or NETWORKNAME
			// also land here.
			details.networkName = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.networkName : " + details.networkName);
			values.add(details.networkName);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("SMS_Over_IP_Networks_Indication")) { 
			String attributeValue = (atts.getValue("value"));
			// Same 1-or-0 rule as the chat flags: 1 enables SMS over IP, 0 disables it, and any
			// other text leaves smsOverIpEnabled unchanged.
			if (attributeValue.equalsIgnoreCase("1"))
			{
				details.smsOverIpEnabled = true;
			}
			else if(attributeValue.equalsIgnoreCase("0"))
			{
				details.smsOverIpEnabled = false;
			}
			
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.isWifiSMS : " + details.smsOverIpEnabled);
			values.add(String.valueOf(details.smsOverIpEnabled));
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("DiscoveryAuth")) { 
			// Same 1-or-0 rule, for discoveryAuth.
			String attributeValue = (atts.getValue("value"));
			if (attributeValue.equalsIgnoreCase("1"))
			{
				details.discoveryAuth = true;
			}
			else if(attributeValue.equalsIgnoreCase("0"))
			{
				details.discoveryAuth = false;
			}
			
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.isDiscovery : " + details.discoveryAuth);
			values.add(String.valueOf(details.discoveryAuth));
			
  		} else if(localName.equals("parm") && atts.getValue("name") != null && 
  			atts.getValue("name").equalsIgnoreCase("SM-SC_Uri")) {
  			details.smsCenterUri = atts.getValue("value");
  			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mSMS_service_centre_uri : " + details.smsCenterUri);
  			values.add(details.smsCenterUri);
  			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("Timer_TR1M") && (!StringUtils.isNullOrEmpty(atts.getValue("value")))) {
			// The isNullOrEmpty test is part of the branch condition, so an empty Timer_TR1M value
			// matches no branch: rrpAckTimer keeps its earlier value and nothing is added to
			// values. A non-empty, non-numeric value still reaches Integer.parseInt and throws
			// NumberFormatException.
			details.rrpAckTimer = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mRP_Ack_timer : " + details.rrpAckTimer);
			values.add(String.valueOf(details.rrpAckTimer));
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("roveInWiFiRSSI") && (!StringUtils.isNullOrEmpty(atts.getValue("value")))) {
			// Same guarded integer parse. Negative readings such as -75 parse normally, because
			// parseInt accepts a leading minus sign.
			details.roveInWifiRssi = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mroveInWiFiRSSI : "+ details.roveInWifiRssi);
			values.add(String.valueOf(details.roveInWifiRssi));
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("MaxUsers") && (!StringUtils.isNullOrEmpty(atts.getValue("value")))) {
			// Guarded like the RSSI branches: an empty MaxUsers leaves maxUsers untouched and adds
			// nothing.
			details.maxUsers = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mMaxUsers : "+ details.maxUsers);
			values.add(String.valueOf(details.maxUsers));
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("roveOutWiFiRSSI") && (!StringUtils.isNullOrEmpty(atts.getValue("value")))) {
			details.roveOutWifiRssi = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mroveOutWiFiRSSI : "+ details.roveOutWifiRssi);
			values.add(String.valueOf(details.roveOutWifiRssi));
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("roveInCellularRSSI") && (!StringUtils.isNullOrEmpty(atts.getValue("value")))) {
			details.roveInCellularRssi = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mroveInCellularRSSI : "+ details.roveInCellularRssi);
			values.add(String.valueOf(details.roveInCellularRssi));
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("DefaultCellIdentity")) {
			// The DefaultCellIdentity value is stored in the field named imsi.
			details.imsi = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mDefaultCellId : " + details.imsi);
			values.add(details.imsi);
		
 		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("AccessType")) {
			details.accessType = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mAccesstype : " + details.accessType);
			values.add(details.accessType);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("PullbackAuth")) { 
			String attributeValue = (atts.getValue("value"));
			if (attributeValue.equalsIgnoreCase("1"))
			{
				// PullbackAuth is stored as the text true or false, not as a boolean. 1 gives
				// "true", 0 gives "false", and any other value leaves the earlier string in place,
				// which is then added to values.
				details.pullbackAuth = "true";
			}
			else if(attributeValue.equalsIgnoreCase("0"))
			{
				details.pullbackAuth = "false";
			}
			
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.isPullBackService : " + details.pullbackAuth);
			values.add(details.pullbackAuth);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("roveInTimer")) {
			// roveInTimer has no empty check in its condition, so unlike the guarded branches an
			// empty value reaches Integer.parseInt and throws NumberFormatException.
			details.roveInTimer = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mHysteresisTimer : "+ details.roveInTimer);
			values.add(String.valueOf(details.roveInTimer));
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("LocationInfoAuth")) {
			// LocationInfoAuth is kept as the raw string, with no 1-or-0 conversion.
			details.locationInfoAuth = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.locationInfo : "+ details.locationInfoAuth);
			values.add(details.locationInfoAuth);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("expiry")) {
			// expiry is kept as the raw string; no date parsing happens here.
			details.expiry = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.deadlineDate : "+ details.expiry);
			values.add(details.expiry);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("Timer_CW") && (!StringUtils.isNullOrEmpty(atts.getValue("value")))) {
			// Guarded integer parse: an empty Timer_CW is skipped and timerCw keeps its earlier
			// value.
			details.timerCw = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mCallWaitingTime : "+ details.timerCw);
			values.add(String.valueOf(details.timerCw));
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("MMSC_URL")) {
			details.mmscUrl = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mmscURL : "+ details.mmscUrl);
			values.add(details.mmscUrl);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("MMS_PROXY")) {
			details.mmsProxy = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mmsProxy : "+ details.mmsProxy);
			values.add(details.mmsProxy);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("MMS_Port") && (!StringUtils.isNullOrEmpty(atts.getValue("value")))) {
			// Guarded integer parse for the MMS port; an empty value adds nothing to values.
			details.mmsPort = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mmsPort : "+ details.mmsPort);
			values.add(String.valueOf(details.mmsPort));
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("MMS_MaxSize")) {
			
			// Here the emptiness check is inside the branch, so an empty MMS_MaxSize sets 0 and
			// adds "0", rather than being skipped as in the guarded branches.
			if (!StringUtils.isNullOrEmpty(atts.getValue("value"))) {
				DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mmsMaxFileSize : "+ details.mmsMaxSize);
			
				// Setting MMS max size in bytes
				int mmsMaxSizeSplConfig = Integer.parseInt(atts.getValue("value"));
				// The value is taken as kilobytes and multiplied by 1024 in int arithmetic, so 300
				// gives 307200 bytes. Values of 2097152 or more exceed Integer.MAX_VALUE after the
				// multiplication and wrap around.
				details.mmsMaxSize = (mmsMaxSizeSplConfig * 1024);
			} else {
				details.mmsMaxSize = 0;
			}
			
			values.add(String.valueOf(details.mmsMaxSize));
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("Conference_Factory_URI")) {
			// Conference_Factory_URI fills conferenceFactoryIdentity, separate from
			// conferenceFactoryUri, which conf-fcty-uri sets.
			details.conferenceFactoryIdentity = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.conferenceFactoryUri : "+ details.conferenceFactoryIdentity);
			values.add(details.conferenceFactoryIdentity);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("HandoutToCS")) {
			String hoAttrValue = atts.getValue("value");
			
			// automatic and manual, in any letter case, map to AvCallManager.toneEnabled and
			// AvCallManager.defaultCallState. Any other text, including an empty one, gives
			// stateNone, so this field is overwritten every time the parm appears.
			if (hoAttrValue.equalsIgnoreCase("automatic"))
			{
				details.handoutToCs = AvCallManager.toneEnabled;
			}
			else if(hoAttrValue.equalsIgnoreCase("manual"))
			{
				details.handoutToCs = AvCallManager.defaultCallState;
			}
			else {
				details.handoutToCs = AvCallManager.stateNone;
			}
			
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.hoStatus : "+ details.handoutToCs);
			values.add(String.valueOf(details.handoutToCs));
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("HandoutToCSRoamingAuth") && (!StringUtils.isNullOrEmpty(atts.getValue("value")))) {
			// The parsed number is stored as is, with no mapping; an empty value is skipped by the
			// guard in the condition.
			int hoToCsAuthAttrValue = Integer.parseInt(atts.getValue("value"));
			details.handoutToCsRoamingAuth = hoToCsAuthAttrValue;
			
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.HandoutToCSRoamingAuth : "+ details.handoutToCsRoamingAuth);
			values.add(String.valueOf(details.handoutToCsRoamingAuth));
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("HandoutToCSWiFiRSSI") && (!StringUtils.isNullOrEmpty(atts.getValue("value")))) {
			details.handoutToCsWifiRssi = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.hoToWifiRssi : "+ details.handoutToCsWifiRssi);
			values.add(String.valueOf(details.handoutToCsWifiRssi));
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("HandoutToCSDlJitter") ) {
			// Parsed as a float with no empty check, so 2.5 becomes 2.5f and an empty value throws
			// NumberFormatException.
			details.handoverJitterThreshold = Float.parseFloat(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mHandoverJitterThreshold : "+ details.handoverJitterThreshold);
			values.add(String.valueOf(details.handoverJitterThreshold));
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("HandoutToCSDlPktLoss") && (!StringUtils.isNullOrEmpty(atts.getValue("value")))) {
			// Guarded integer parse; a fractional value such as 1.5 is not accepted by
			// Integer.parseInt and throws NumberFormatException.
			details.handoverPacketLossThreshold = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mHandoverPacketLossThreshold : "+ details.handoverPacketLossThreshold);
			values.add(String.valueOf(details.handoverPacketLossThreshold));
	   
		}else if (localName.equals("parm") && atts.getValue("name") != null 
                   && atts.getValue("name").equals("SMS_SegmentSize") && (!StringUtils.isNullOrEmpty(atts.getValue("value")))){
			// SMS_SegmentSize is the one name after NetworkName compared case-sensitively with
			// equals, so sms_segmentsize does not match it.
			details.smsSegmentSize = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.smsSegmentSize : "+ details.smsSegmentSize);
			values.add(String.valueOf(details.smsSegmentSize));
			
  		} else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("CellIdValidity")) {
			// CellIdValidity fills paniValidityTime, and there is no empty guard before
			// Integer.parseInt.
			details.paniValidityTime = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mPaniValidityTime : "+ details.paniValidityTime);
			values.add(String.valueOf(details.paniValidityTime));
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("Maximum Group MMS Recipients") && (!StringUtils.isNullOrEmpty(atts.getValue("value")))) {
			// The name must match including its spaces, ignoring only case; an empty value is
			// skipped by the guard.
			int maxGroupRecipients = Integer.parseInt(atts.getValue("value"));
			details.maxGroupRecipients = maxGroupRecipients;
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mMaxGroupRecipients : "+ details.maxGroupRecipients);
			values.add(String.valueOf(details.maxGroupRecipients));
	   
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("roveOutSmsAddress")) {
			// roveOutSmsAddress is kept as the raw string.
			details.roveOutSmsAddress = (atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.roveOutSMSAddress : "+ details.roveOutSmsAddress);
			values.add(details.roveOutSmsAddress);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("MMICommandRouting")) {
			String mmiRoutingValue = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mmiRouteValue "+ mmiRoutingValue);
			// The general MMI routing also applies to USSD and supplementary services unless those were configured explicitly
			if (mmiRoutingValue.equalsIgnoreCase("routeOverCellular"))
			{
				// mmiRoutingWifi takes the MMI route in every case; the other two fields take it
				// only if their own parm has not been read yet. For example, UssdCommandRouting
				// routeOverIP followed by MMICommandRouting routeOverCellular gives mmiRoutingWifi
				// 1, mmiRoutingCellular 2 and mmiRoutingOther 1.
				details.mmiRoutingWifi = CELLULAR_ROUTE;
				if(!ussdRouteSet){
	        		details.mmiRoutingCellular = CELLULAR_ROUTE;
	        	}
				if(!suppServRouteSet){
	        		details.mmiRoutingOther = CELLULAR_ROUTE;
	        	}
			}
			else if(mmiRoutingValue.equalsIgnoreCase("routeOverIP"))
			{
				details.mmiRoutingWifi = IP_ROUTE;
				if(!ussdRouteSet){
	        		details.mmiRoutingCellular = IP_ROUTE;
	        	}
				if(!suppServRouteSet){
	        		details.mmiRoutingOther = IP_ROUTE;
	        	}
			}
			else {
				// Any text other than the two known values, compared ignoring case, selects
				// DEFAULT_ROUTE, 0.
				details.mmiRoutingWifi = DEFAULT_ROUTE;
				if(!ussdRouteSet){
	        		details.mmiRoutingCellular = DEFAULT_ROUTE;
	        	}
				if(!suppServRouteSet){
	        		details.mmiRoutingOther = DEFAULT_ROUTE;
	        	}
				
			}
			
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mmiCmdRouting : "+ details.mmiRoutingWifi);
			// Three entries are added, for wifi, cellular and other in that order, even when the
			// last two kept values from explicit USSD or supplementary-service parms.
			values.add(String.valueOf(details.mmiRoutingWifi));
			values.add(String.valueOf(details.mmiRoutingCellular));
			values.add(String.valueOf(details.mmiRoutingOther));
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("UssdCommandRouting")) {
			
			String ussdRoutingValue = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.ussdCmdRouting "+ ussdRoutingValue);
			
			// The flag makes the explicit USSD route win in either order. If MMI came first, this
			// branch simply overwrites mmiRoutingCellular; if MMI comes later, it sees the flag
			// and leaves the field alone.
			ussdRouteSet = true;
			if (ussdRoutingValue.equalsIgnoreCase("routeOverCellular"))
			{
				details.mmiRoutingCellular = CELLULAR_ROUTE;
			}
			else if(ussdRoutingValue.equalsIgnoreCase("routeOverIP"))
			{
				details.mmiRoutingCellular = IP_ROUTE;
			}
			else {
				details.mmiRoutingCellular = DEFAULT_ROUTE;
			}
			
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.ussdCmdRouting : "+ details.mmiRoutingCellular);
			values.add(String.valueOf(details.mmiRoutingCellular));
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("SuppServCommandRouting")) {
			
			
			String suppservRoutingValue = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.suppservCmdRouting "+ suppservRoutingValue);
			
			// Same precedence rule as USSD, applied to mmiRoutingOther.
			suppServRouteSet = true;
			if (suppservRoutingValue.equalsIgnoreCase("routeOverCellular"))
			{
				details.mmiRoutingOther = CELLULAR_ROUTE;
			}
			else if(suppservRoutingValue.equalsIgnoreCase("routeOverIP"))
			{
				details.mmiRoutingOther = IP_ROUTE;
			}
			else {
				details.mmiRoutingOther = DEFAULT_ROUTE;
			}
			
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.suppservCmdRouting : "+ details.mmiRoutingOther);
			values.add(String.valueOf(details.mmiRoutingOther));

  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("MMICommandRoveOutTime")) {
			// MMICommandRoveOutTime is parsed with no empty guard, so an empty value throws
			// NumberFormatException.
			details.mmiRoveOutTime = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mMmiCmdRoveOutTime : "+ details.mmiRoveOutTime);
			values.add(String.valueOf(details.mmiRoveOutTime));

  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("SBCCert_URL")) {
			// SBCCert_URL is stored in mmiRoutingSms, and SeGWCert_URL below goes into
			// mmiRoutingData; the routing branches above do not write either field.
			details.mmiRoutingSms = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.SBCCert_url : "+ details.mmiRoutingSms);
			values.add(details.mmiRoutingSms);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("SeGWCert_URL")) {
			details.mmiRoutingData = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.SeGWCert_url : "+ details.mmiRoutingData);
			values.add(details.mmiRoutingData);
			
  		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("SeGW_Address")) {
			// SeGW_Address is kept as the raw string in segwFqdn.
			details.segwFqdn = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mSeGWFQDN : "+ details.segwFqdn);
			values.add(details.segwFqdn);
		
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("EAPMethod")) {
			details.eapMethod = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.eapMethod : "+ details.eapMethod);
			values.add(details.eapMethod);
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("EAPPwd")) {
			details.eapPassword = atts.getValue("value");
			// Only the hashCode of the EAP password is logged; the plain value still goes into
			// values.
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.eapPswd : "+ details.eapPassword.hashCode());
			values.add(details.eapPassword);
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("IKEEncryptionAlgorithm")) {
			details.ikeEncryptionAlgorithm = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.ikeEncryptionAlgo : "+ details.ikeEncryptionAlgorithm);
			values.add(details.ikeEncryptionAlgorithm);
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("IKEPseudorandomFunction")) {
			details.ikePseudoRandomFunction = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.pseudoRandomFunction : "+ details.ikePseudoRandomFunction);
			values.add(details.ikePseudoRandomFunction);
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("IKEDiffieHellmanGroup") && (!StringUtils.isNullOrEmpty(atts.getValue("value")))) {
			// Guarded integer parse; an empty group value leaves ikeDiffieHellmanGroup unchanged.
			details.ikeDiffieHellmanGroup = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.ikeDiffieHellmanGroup  : "+ details.ikeDiffieHellmanGroup);
			values.add(String.valueOf(details.ikeDiffieHellmanGroup));
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("ESPEncryptionAlgorithm")) {
			details.espEncryptionAlgorithm = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.espEncryption : "+ details.espEncryptionAlgorithm);
			values.add(details.espEncryptionAlgorithm);
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("ESPIntegrityAlgorithm")) {
			details.espIntegrityAlgorithm = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.espIntegrity : "+ details.espIntegrityAlgorithm);
			values.add(details.espIntegrityAlgorithm);
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("SIPSignallingDSCP") && (!StringUtils.isNullOrEmpty(atts.getValue("value")))) {
			// Both DSCP fields use the guarded parse, so an empty value keeps the earlier number
			// and adds nothing.
			details.signallingTrafficDscp = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails..mSIPSignalingDSCP : "+ details.signallingTrafficDscp);
			values.add(String.valueOf(details.signallingTrafficDscp));
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("RTMediaDSCP") && (!StringUtils.isNullOrEmpty(atts.getValue("value")))) {
			details.voiceTrafficDscp = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.rtmediaDSCP : "+ details.voiceTrafficDscp);
			values.add(String.valueOf(details.voiceTrafficDscp));
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("IKEIntegrityAlgorithm")) {
			details.ikeIntegrityAlgorithm = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mIKEIntegrityAlgorithm  : "+ details.ikeIntegrityAlgorithm);
			values.add(details.ikeIntegrityAlgorithm);
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("DSCPMarking") && (!StringUtils.isNullOrEmpty(atts.getValue("value")))) {
			String dscpMarkingValue = atts.getValue("value");
			// Unlike the WiFiMMSAuth branch, only 0 and 1 change dscpMarkingEnabled; another value
			// such as 2 leaves it unchanged. An empty value matches no branch because of the guard
			// in the condition.
			if (dscpMarkingValue.equalsIgnoreCase("0"))
			{
				details.dscpMarkingEnabled = false;
			}
			else if (dscpMarkingValue.equalsIgnoreCase("1"))
			{
				details.dscpMarkingEnabled = true;
			}
			
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails..mDSCP_Marking : "+ details.dscpMarkingEnabled);
			values.add(String.valueOf(details.dscpMarkingEnabled));
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("AudioMode") && (!StringUtils.isNullOrEmpty(atts.getValue("value")))) {
			// Even this string field is skipped when empty, so an empty AudioMode keeps the
			// earlier audioMode.
			details.audioMode = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mAudioMode : "+ details.audioMode);
			values.add(details.audioMode);
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("HandsetUplinkAudioGain") && (!StringUtils.isNullOrEmpty(atts.getValue("value")))) {
			// Guarded integer parse; a negative gain such as -3 parses normally.
			details.audioGain = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails..mAudioGain : "+ details.audioGain);
			values.add(String.valueOf(details.audioGain));
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("ESPKeyLifetime")) {
			// ESPKeyLifetime, IKEKeyLifetime and DPDIdleTimer are parsed with no empty guard, so
			// an empty value throws NumberFormatException.
			details.espLife = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mESPLife : "+ details.espLife);
			values.add(String.valueOf(details.espLife));
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("IKEKeyLifetime")) {
			details.ikeLife = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mIKELife : "+ details.ikeLife);
			values.add(String.valueOf(details.ikeLife));
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("DPDIdleTimer")) {
			details.dpd = Integer.parseInt(atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mDPD : "+ details.dpd);
			values.add(String.valueOf(details.dpd));
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("EAPIdentity")) {
			// EAPIdentity is stored in idi, and AccessPointName below is stored in idr.
			details.idi = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mIDi : "+ details.idi);
			values.add(details.idi);
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("AccessPointName")) {
			details.idr = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mIDr : "+ details.idr);
			values.add(details.idr);
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("WiFiMMSAuth") && (!StringUtils.isNullOrEmpty(atts.getValue("value")))) {
			// Any number other than 0 enables it, so 2 or -1 also give true. The guard skips empty
			// values, but text that is not a number throws NumberFormatException.
			int isWiFiMMS = Integer.parseInt(atts.getValue("value")); 
			if (isWiFiMMS == 0)
			{
				details.mmsWifiEnabled = false;
			}
			else {
				details.mmsWifiEnabled = true;
			}
			
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.isMMSWifi : "+ details.mmsWifiEnabled);
			values.add(String.valueOf(details.mmsWifiEnabled));
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("WiFiMMSC_URL")) {
			details.wifiMmsUrl = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.wifiMMSURL : "+ details.wifiMmsUrl);
			values.add(details.wifiMmsUrl);
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("WiFiMMS_Proxy")) {
			details.wifiMmsProxy = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.wifiMMSProxy : "+ details.wifiMmsProxy);
			values.add(details.wifiMmsProxy);
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("WiFiMMS_TransportProto")) {
			details.wifiMmsProtocol = atts.getValue("value");
			values.add(details.wifiMmsProtocol);
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.wifiMMSProto : "+ details.wifiMmsProtocol);
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("WiFiMMS_Port")) {
			String attributeValue = (atts.getValue("value"));
			// The null and empty check is inside the branch, so a missing or empty port is stored
			// as -1 instead of being skipped, while 8080 is stored as 8080.
			if((attributeValue!=null)&&(!attributeValue.isEmpty())){
			details.wifiMmsPort =Integer.parseInt(atts.getValue("value"));  }
			else{
				details.wifiMmsPort = -1;
			}
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.wifiMMSPort : "+ details.wifiMmsPort);
			values.add(String.valueOf(details.wifiMmsPort));
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("WiFiMMS_UserName")) {
			details.wifiMmsUsername = atts.getValue("value");
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.wifiMMSUserName : "+ details.wifiMmsUsername);
			values.add(details.wifiMmsUsername);
			
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("WiFiMMS_Pwd")) {
			details.wifiMmsPassword = atts.getValue("value");
			// String.valueOf makes the hash work when the password attribute is absent; only the
			// hash is logged.
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.wifiMMSPwd : "+ String.valueOf(details.wifiMmsPassword).hashCode());
			values.add(details.wifiMmsPassword);	
						
		}else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("SMSoDC")) {
			
			String attributeValue = atts.getValue("value");
			// Only the text 0 disables SMS over DC. Any other text, including an empty one,
			// enables it, so an empty SMSoDC value gives true.
			if (attributeValue.equalsIgnoreCase("0"))
			{
				details.smsOverDcEnabled = false;
			}
			else {
				details.smsOverDcEnabled = true;
			}
			
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.mSMSoDC : "+ details.smsOverDcEnabled);
			values.add(String.valueOf(details.smsOverDcEnabled));	
			
		} else if(localName.equals("parm") && atts.getValue("name") != null 
                && atts.getValue("name").equalsIgnoreCase("SessionTransferIdentifier")){
			// SessionTransferIdentifier is kept as the raw string in stiValue. This is the last
			// branch, so any name not matched by now is ignored.
			details.stiValue = (atts.getValue("value"));
			DebugLog.logDebug("SmartChat:ConfigurationXmlHandler", "configurationDetails.STI : "+  details.stiValue);
			values.add(details.stiValue);	

   	    }
		
    }// -- startElement

}
