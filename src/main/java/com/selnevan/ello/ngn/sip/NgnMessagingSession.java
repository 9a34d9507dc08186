/*
 * Wraps a native messaging session and keeps every wrapper in a static id-keyed registry, which
 * each static lookup and release method guards by locking that map. The constructor is private, so
 * sessions come only from createOutgoing or createIncoming; each is registered when built and
 * stays until release(id) or releaseAll. sendBinaryMessage either sends the body as plain text or
 * builds an SMS-over-IP RP submit around a rolling message reference. Before sending, it records
 * that reference's native id and recipient in the public static maps. decodeMessage turns a
 * UTF-16BE body back into a String.
 */
package com.selnevan.ello.ngn.sip;

import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ngn.cache.NgnShimLayerService;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.utils.NgnHashMap;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.ngn.utils.UriUtils;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.SmsSender;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.MessagingSession;
import org.doubango.tinyWRAP.RPMessage;
import org.doubango.tinyWRAP.SMSEncoder;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.SipSession;

public final class NgnMessagingSession extends NgnSipSession {
	private static String logTag = "SmartChat:NgnMessagingSession";
	/**
	 * Message reference shared by all sessions. It is raised by one before each non-retry send,
	 * used as the first smsInfo byte and as the map key, and set back to 0 after any send that
	 * leaves it at 255 or more, so fresh sends cycle through 1 to 255.
	 */
	public static int smsReference = 0;
	public static int smsStatusFlag = 1;
	
	/**
	 * Live sessions keyed by getId(); every read or write in this class holds this map's monitor.
	 */
	private static final NgnHashMap<Long, NgnMessagingSession> sessionsById = new NgnHashMap<Long, NgnMessagingSession>();

	public static Set<Integer> sentSmsIds;
	
	public static final NgnHashMap<NgnEventSMS, String> smsTextById = new NgnHashMap<NgnEventSMS, String>();
	/**
	 * Maps a message reference to the nativeMsgId of the send that used it; when a reference is
	 * reused, the newer entry overwrites the older one.
	 */
	public static final NgnHashMap<Integer, Integer> msgIdByMr = new NgnHashMap<Integer, Integer>();
	/**
	 * Maps a message reference to the destination phone number, filled in step with msgIdByMr.
	 */
	public static final NgnHashMap<Integer, String> recipientByMr = new NgnHashMap<Integer, String>();

	/**
	 * The native session this wrapper drives: supplied by the caller for incoming traffic, created
	 * on the stack otherwise.
	 */
	private final MessagingSession session;
	
	/**
	 * The session is built and put in the registry under one lock, so a concurrent getById either
	 * sees it fully registered or does not see it.
	 */
	public static NgnMessagingSession createOutgoing(SecureSipStack stack, String to) {
		NgnMessagingSession sessMessaging = null;
		synchronized(sessionsById)
		{
			sessMessaging = new NgnMessagingSession(stack, null, to);
			sessionsById.put(sessMessaging.getId(), sessMessaging);
		}
		return sessMessaging;
	}
	
	public static NgnMessagingSession createIncoming(SecureSipStack stack, MessagingSession session, SipMessage msg) {
		// The sender is read from the SIP compact From header name; a null message leaves the To
		// URI null.
		String from = (msg==null) ? null : msg.getSipHeaderValue("f");		
		NgnMessagingSession sessMessaging = null;
		synchronized(sessionsById)
		{
			sessMessaging = new NgnMessagingSession(stack, session, from);
			sessionsById.put(sessMessaging.getId(), sessMessaging);
		}
		return sessMessaging;
	}
	
	private NgnMessagingSession(SecureSipStack stack, MessagingSession session, String from) {
		super(stack);
		// create session object
		this.session = ((session == null) ? (new MessagingSession(stack)) : session);
		super.init();
		super.setSigCompId(stack.getSigCompId());
		// The To URI is the remote party: the target for outgoing sessions, the From value for
		// incoming ones.
		super.setToUri(from);
		AppLibRegistry.getAppHost();
	}
	
	@Override
	protected final SipSession getSipSession() {
		return this.session;
	}
	
	public final boolean accept() {
		boolean ret = this.session.accept();
		return ret;
	}
	
	/**
	 * send Error
	 * @param code code
	 * @param phrase error phrase
	 * @return true if succeed
	 */
	public final boolean reject(int code, String phrase){
		DebugLog.logDebug(logTag, "reject : sipCode : " + code + " sipPhrase : " + phrase);
		DebugLog.logInfo(logTag, "rejectCall from connected state");
		// The response line carries the caller's code, cast to short, and phrase; the native
		// config is deleted after the reject, whatever its result.
		ActionConfig config = new ActionConfig();
		config.setResponseLine((short)code, phrase);
		boolean ret = this.session.reject(config);
		config.delete();
		return ret;
	}
	
	public static NgnMessagingSession getById(long id) {
		synchronized(NgnMessagingSession.sessionsById) {
			// Returns null for an unknown id rather than throwing.
			return NgnMessagingSession.sessionsById.containsKey(id)
					? NgnMessagingSession.sessionsById.get(id)
					: null;
		}
	}
	
	/** Releases every messaging session and forgets them. */
	public static void releaseAll() {
		synchronized(NgnMessagingSession.sessionsById) {
			// Each session is released while the lock is still held, then the map is emptied, so
			// no lookup can find a released session that is still registered.
			for (NgnMessagingSession session : NgnMessagingSession.sessionsById.values()) {
				session.release();
			}
			NgnMessagingSession.sessionsById.clear();
		}
	}

	public static boolean exists(long id) {
		synchronized(NgnMessagingSession.sessionsById) {
			return NgnMessagingSession.sessionsById.containsKey(id);
		}
	}
	
	public static void release(long id) {
		synchronized(NgnMessagingSession.sessionsById) {
			// getById re-enters the same monitor, which Java allows; an unknown id is ignored.
			NgnMessagingSession sess = NgnMessagingSession.getById(id);
			if(sess != null) {
				sess.release();
				NgnMessagingSession.sessionsById.remove(id);
			}
		}
	}		
	/**
	 * Decodes the first bufLen bytes as UTF-16BE; for example, bytes 00 48 00 69 with bufLen 4
	 * give "Hi". A bufLen larger than the array makes the String constructor throw, and an
	 * unsupported charset returns null.
	 */
	public static String decodeMessage(int bufLen, byte[] byteBuffer){
		String message = null;
		byte[] myByteArray = null;
		try 
		{
			message = new String(byteBuffer, 0, bufLen, "utf-16be");
			// The UTF-8 re-encoding serves only to log each byte; the returned text equals the
			// UTF-16BE decode.
			myByteArray = message.getBytes(StandardCharsets.UTF_8);
			message = new String(myByteArray, StandardCharsets.UTF_8);
			for(byte octet:myByteArray){
				DebugLog.logInfo(logTag, String.format("inbound myByteArray  : %x", octet));
			}
		} catch (UnsupportedEncodingException  e) {
			DebugLog.logInfo(logTag, " UnsupportedEncodingException");

		}
		return message;
	}	
	
	/**
	 * Sends smsBody either as plain text or as a binary SMS submit to smsc. isRetry reuses the
	 * current reference. The byte smsStatusFlag parameter, not the static field of that name, is
	 * the value written into smsInfo.
	 */
	public final boolean sendBinaryMessage( String smsBody, String smsc, int nativeMsgId, boolean hasEmoji, boolean isRetry,
											byte smsStatusFlag, byte topicId, byte mcc){
		DebugLog.logInfo(logTag, "  Enter SendBinaryMessage : SMSC: " + smsc + " nativeMsgId:" + nativeMsgId + 
				" text:" + smsBody + " text len:" + smsBody.length()+" hasEmoji: "+hasEmoji+"isretry" + isRetry);
		boolean ret = true;
		String remoteUri = super.getToUri() ;
		String toUri = null;
		String dstPhoneNumber = null;
		
		// smsInfo holds 3 bytes, or 6 when both SmsSender.chunkCache and the app host are
		// non-null; the extra three carry the status flag, mcc and topic id.
		int smsInfoLen = 3;
		if (SmsSender.chunkCache!= null) {
			CarrierRules carrierRules = AppLibRegistry.getAppHost();
			if (carrierRules != null) {
				smsInfoLen = 6;
			}
		}
		
		DebugLog.logInfo(logTag, "   SendBinaryMessage : smsInfoLen= " + smsInfoLen);
		byte[] smsInfo = new byte[smsInfoLen];
		
		if(FeatureFlags.serviceRoute == null){
			super.addHeader("Route", FeatureFlags.pcscfHostPort + ";lr");
		}
		
		DebugLog.logInfo(logTag, "   SendBinaryMessage : dstSipUri " + remoteUri);
		// Both numbers must parse. If either does not, the body goes as plain text to the current
		// To URI and the method returns before touching the reference or the maps.
		if (((toUri = UriUtils.getValidPhoneNumber(smsc)) == null) || ((dstPhoneNumber = UriUtils.getValidPhoneNumber(remoteUri)) == null)) {
			DebugLog.logInfo(logTag, String.format("SMSC=%s or RemoteUri=%s is invalid", smsc, remoteUri));
			
			if(FeatureFlags.serviceRoute == null){
				super.addHeader("Route", FeatureFlags.pcscfHostPort + ";lr");
			}
			
			if(!StringUtils.isNullOrEmpty(null)){
				super.addHeader("Content-Type", null);
			}
			else
				super.addHeader("Content-Type", "text/plain");
			// getBytes() with no argument uses the platform default charset.
			byte[] messagepayload = smsBody.getBytes();
			
			ByteBuffer payloadBuffer = ByteBuffer.allocateDirect(messagepayload.length);
			payloadBuffer.put(messagepayload);
			ret = this.session.send(payloadBuffer, payloadBuffer.capacity());
			return ret;
		}
		
		// From here the request targets the SMSC, while the destination number travels inside the
		// encoded submit.
		super.setToUri(smsc);
		
		// getLocalIp receives true only when the configured realm is exactly "ipv6".
		String localIp = Engine.initMediaStack().getNetworkService().getLocalIp("ipv6".equals(NgnShimLayerService.sipConfig.getRealm()));
		super.setLocalIp(localIp);
		String contentTypeBinary;
		contentTypeBinary = "application/vnd.3gpp.sms" ;
		super.addHeader("Content-Type", contentTypeBinary);
		String contactservice;
		contactservice = "+g.3gpp.smsip";
		super.addCaps(contactservice);	    	
		byte[] payload = null;
		byte[] byteBuffer = null;
		try {

			// The body is encoded UTF-16BE for the submit; for example, "Hi" becomes 00 48 00 69,
			// four bytes.
			payload = smsBody.getBytes("utf-16be");
			byteBuffer = new byte[payload.length]; 
			System.arraycopy(payload, 0, byteBuffer, 0, payload.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DebugLog.logInfo(logTag, "SendBinaryMessage outbound buffer : "+ smsBody );
		byte[] myByteArray = smsBody.getBytes(StandardCharsets.UTF_8);
		DebugLog.logInfo(logTag, "payload.length : " +  myByteArray.length);
		for(byte octet:myByteArray){
			DebugLog.logInfo(logTag, String.format("outbound myByteArray   : %x", octet));
		}			
		ByteBuffer payloadBuffer1 = ByteBuffer.allocateDirect(byteBuffer.length);

		payloadBuffer1.put(byteBuffer);

		//Increment the SMS MR if only fresh SMS is being sent
		if (!isRetry)
			smsReference++;
		// Example: with smsReference at 254, a fresh send raises it to 255, writes byte 0xFF here,
		// keys both maps by 255, and resets it to 0 after sending.
		smsInfo[0] = (byte)smsReference;
		// Byte 1 is 3 when hasEmoji is set, else 0; byte 2 is 1 for a retry, else 0.
		if (hasEmoji)
			smsInfo[1] = (byte)3;
		else
			smsInfo[1] = (byte)0;
		if (isRetry)
			smsInfo[2] = (byte)1;
		else
			smsInfo[2] = (byte)0;
		
		// Only the 6-byte layout has room for these three values; with 3 bytes they are not sent.
		if (smsInfoLen == 6) {
			smsInfo[3] = smsStatusFlag;
			smsInfo[4] = mcc;
			smsInfo[5] = topicId;
		}
		
		DebugLog.logInfo(logTag, "smsInfo MR: " + smsInfo[0]);
		
		ByteBuffer smsInfoBuff = ByteBuffer.allocateDirect(smsInfo.length);
		smsInfoBuff.put(smsInfo);
		
		// The encoder receives the info bytes, the SMSC and destination numbers, the text and its
		// UTF-16BE bytes, and returns an RP message whose payload is what gets sent.
		RPMessage rpMessage = SMSEncoder.encodeSubmit(smsInfoBuff,smsInfoBuff.capacity(),toUri, dstPhoneNumber, 
				smsBody, payloadBuffer1,payloadBuffer1.capacity());
		int ll =(int) rpMessage.getPayloadLength();
		
		
		// The buffer is sized from the reported payload length and filled by getPayload, whose
		// return value is the length passed to send.
		ByteBuffer payloadBuffer = ByteBuffer.allocateDirect(ll);
		
		long payloadLength = rpMessage.getPayload(payloadBuffer, payloadBuffer.capacity());
		DebugLog.logInfo(logTag, "SendBinaryMessage  payloadLength:" + payloadLength + " payload.capacity()" + payloadBuffer.capacity());
		
		// The maps are updated before the send, so an RP-ACK that arrives at once finds them, and
		// stay even when send returns false, keyed by the reference just used.
		synchronized(msgIdByMr) {
			NgnMessagingSession.msgIdByMr.put(smsReference, nativeMsgId );
			DebugLog.logInfo(logTag, "NgnMessagingSession.SMS_MR:"+smsReference+ " nativeMsgId:"+nativeMsgId);
		}
		
		synchronized(recipientByMr) {
			NgnMessagingSession.recipientByMr.put(smsReference, dstPhoneNumber);
		}
		
		// The native RP message is deleted after the send, whether or not the send succeeded.
		ret = this.session.send(payloadBuffer, payloadLength);
		rpMessage.delete();
		
		//reset sms reference once it reaches 255
		if (smsReference >= 255)
			smsReference = 0;
		
		// Returns the native send result; the reference has already advanced even when this is
		// false.
		return ret;
		}
}
