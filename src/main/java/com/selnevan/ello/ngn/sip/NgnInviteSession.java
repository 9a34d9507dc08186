package com.selnevan.ello.ngn.sip;

import java.nio.ByteBuffer;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.media.MediaType;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.InviteSession;
import org.doubango.tinyWRAP.MediaSessionMgr;

/**
 * Methods here cast getSipSession() to InviteSession, so a subclass must return an InviteSession
 * from it.
 */
public abstract class NgnInviteSession extends NgnSipSession {
	public static enum ReferStatus {
		NONE, 
		REFERRED
	};
	public static enum CallState {
		NONE, 
		INCOMING, 
		INPROGRESS, 
		REMOTE_RINGING,
		EARLY_MEDIA,  
		INCALL, 
		TERMINATING, 
		TERMINATED, 
		CALLWAITING, 
		HOLD, 
		REMOTEHOLD,
		HOLD_INPROGRESS, 
		RESUME_INPROGRESS, 
		RINGING, 
		PRECONDITION
	}
	
	private ReferStatus referStatus;
	protected MediaType mediaType;
	
	protected boolean mediaEnabled;
	protected boolean active;
	protected MediaSessionMgr mediaMgr = null;
	/**
	 * NONE means no call: isOngoing, canHold and canResume all return false for it.
	 */
	protected CallState state = CallState.NONE;
	
	public boolean isActive() {
		return active;
	}
	
	public NgnInviteSession(SecureSipStack stack) {
		super(stack);
	}
	
	public final void setMediaType(final MediaType mediaType) {
		DebugLog.logDebug("SmartChat:NgnInviteSession", "setMediaType : mediaType : " + mediaType);
		this.mediaType = mediaType;
	}
	
	/**
	 * sets the media enable flag
	 * @param mediaEnabled - true/false
	 */
	public void setMediaEnabled(boolean mediaEnabled) {
		this.mediaEnabled = mediaEnabled;
	}

	/**
	 * sets whether the session is active
	 * @param active - true/false
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * sets the new call state
	 * @param state
	 */
	public void setState(CallState state) {
		this.state = state;
	}

	/**
	 * sets the refer status of the call
	 * @param referStatus - values from {@link ReferStatus}
	 */
	public final void setReferStatus(ReferStatus referStatus) {
		this.referStatus = referStatus;
	}
	
	/**
	 * sends the info
	 * @param payload - byte buffer of the content
	 * @param ContentType - content type
	 * @return true/false - success/failure
	 */
	public final boolean sendInfo2(ByteBuffer payload, String ContentType) {
		boolean ret = false;
		// A null payload sends nothing and returns false.
		if(payload != null) {
			ActionConfig config = new ActionConfig();
			config.addHeader("Content-Type", ContentType);
			// The length sent is the buffer's capacity, whatever its position, so the buffer must
			// be sized exactly to the content.
			ret = ((InviteSession) getSipSession()).sendInfo(payload, payload.capacity(), config);
			// The native config is released right after the send and is not reused.
			config.delete();
		}
		return ret;
	}

	/**
	 * get media type of the call
	 * @return values from {@link MediaType}
	 */
	public final MediaType getMediaType() {
		return this.mediaType;
	}
	
	/**
	 * get the call state
	 * @return values from {@link CallState}
	 */
	public final CallState getState() {
		return this.state;
	}
	
	/**
	 * get the refer status
	 * @return values from {@link ReferStatus}
	 */
	public final ReferStatus getReferStatus() {
		return referStatus;
	}
	
	/**
	 * checks if the call is ongoing
	 * @return true/false
	 */
	public final boolean isOngoing() {
		// Any other state counts as ongoing, including INCOMING, RINGING and HOLD. A new CallState
		// value counts as ongoing unless it is added here.
		return ( this.state != CallState.NONE && this.state != CallState.TERMINATING && this.state != CallState.TERMINATED);
	}
	
	/**
	 * can the call is put on hold
	 * @return true/false
	 */
	public final boolean canHold() {
		// Hold passes only from REMOTE_RINGING, INCALL, RINGING and PRECONDITION. A new CallState
		// value passes unless it is added to this list.
		return (    this.state != CallState.NONE
				&& this.state != CallState.TERMINATING
				&& this.state != CallState.INCOMING
				&& this.state != CallState.CALLWAITING
				&& this.state != CallState.TERMINATED
				&& this.state != CallState.INPROGRESS 
				&& this.state != CallState.EARLY_MEDIA
				&& this.state != CallState.HOLD
				&& this.state != CallState.HOLD_INPROGRESS
				&& this.state != CallState.RESUME_INPROGRESS
				&& this.state != CallState.REMOTEHOLD);
	}
	
	/**
	 * Can we resume a call?
	 * @return true/false
	 */
	public final boolean canResume() {
		// A new CallState value allows resume by default. Add it here if it must block resume.
		return (    this.state != CallState.NONE
				&& this.state != CallState.TERMINATING
				&& this.state != CallState.INCOMING
				&& this.state != CallState.CALLWAITING
				&& this.state != CallState.TERMINATED 
				&& this.state != CallState.INCALL);
	}
	
	/**
	 * checks if the call state is CallState.INPROGRESS
	 * @return true/false
	 */
	public final boolean isInProgress() {
		return (this.state == CallState.INPROGRESS);
	}
	
	/**
	 * checks if the call state is CallState.INCOMING
	 * @return true/false
	 */
	public final boolean isIncoming() {
		return (this.state == CallState.INCOMING );
	}
	
	/**
	 * checks if the call state is CallState.REMOTE_RINGING
	 * @return true/false
	 */
	
	public final boolean isRemoteRinging() {
		return (this.state == CallState.REMOTE_RINGING );
	}
	
	/**
	 * checks if the call state is CallState.CALLWAITING
	 * @return true/false
	 */
	public final boolean isCallWaiting() {
		return (this.state == CallState.CALLWAITING );
	}
	/**
	 * checks if the call state is CallState.RINGING
	 * @return true/false
	 */
	public final boolean isRinging() {
		return (this.state == CallState.RINGING );
	}
	
	public final boolean isInCall() {
		return (this.state == CallState.INCALL );
	}

	public final boolean isOnHold() {
		return (this.state == CallState.HOLD );
	}

	public final boolean isRemoteHold() {
		return (this.state == CallState.REMOTEHOLD );
	}

	public final boolean isEarlyMedia() {
		return (this.state == CallState.EARLY_MEDIA );
	}

	public final boolean isRingingOrEarlyMedia() {
		return (this.state == CallState.RINGING || this.state == CallState.EARLY_MEDIA);
	}
	
	/**
	 * Sends a subscribe request
	 * @return true/false
	 */
	public final boolean sendSubscribe2() {
		DebugLog.logDebug("SmartChat:NgnInviteSession", "sendSubscribe()");
		return ((InviteSession) getSipSession()).subscribe();
	}
	
	/**
	 * get the media manager
	 * @return media manager object
	 */
	public final MediaSessionMgr getMediaMgr2() {
		// Fetched on first use and cached. A null result is fetched again on the next call.
		if(mediaMgr == null) {
			mediaMgr = ((InviteSession) getSipSession()).getMediaMgr();
		}
		return mediaMgr;
	}
}
