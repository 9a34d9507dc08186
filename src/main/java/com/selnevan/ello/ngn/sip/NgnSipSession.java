package com.selnevan.ello.ngn.sip;

import java.util.Observable;

import org.doubango.tinyWRAP.SipSession;

/**
 * Base of the SIP session wrappers (registration, messaging, publication, call, subscription).
 * It keeps the connection state and the remote party, and forwards headers, capabilities and
 * addresses to the stack session that the subclass returns from getSipSession(). Observers are
 * told when the session changes.
 */
public abstract class NgnSipSession extends Observable {
	public enum ConnectionState {
		NONE, CONNECTING, CONNECTED, TERMINATING, TERMINATED
	}

	protected final SecureSipStack sipStack;
	protected String remotePartyUri;
	private ConnectionState connectionState = ConnectionState.NONE;
	private String toUri;
	private String localIp;

	protected NgnSipSession(SecureSipStack sipStack) {
		this.sipStack = sipStack;
	}

	protected abstract SipSession getSipSession();

	// Starts the wrapper over: no connection yet.
	protected void init() {
		connectionState = ConnectionState.NONE;
	}

	// The address the session's requests leave from; the stack itself binds it.
	public void setLocalIp(String ip) {
		localIp = ip;
	}

	public long getId() {
		final SipSession session = getSipSession();
		return session == null ? -1 : session.getId();
	}

	public long getSessionId() {
		return getId();
	}

	public String getRemotePartyUri() {
		return remotePartyUri;
	}

	public void setRemotePartyUri(String uri) {
		remotePartyUri = uri;
	}

	public ConnectionState getConnectionState() {
		return connectionState;
	}

	// True while the dialog is established; in-dialog requests (hold, re-INVITE, BYE) need it.
	public boolean isReady() {
		return connectionState == ConnectionState.CONNECTED;
	}

	public void setConnectionState(ConnectionState state) {
		connectionState = state;
		notifySessionChanged(this);
	}

	public boolean addHeader(String name, String value) {
		return getSipSession().addHeader(name, value);
	}

	public boolean removeHeader(String name) {
		return getSipSession().removeHeader(name);
	}

	public boolean addCaps(String name) {
		return getSipSession().addCaps(name);
	}

	public boolean addCapsWithValue(String name, String value) {
		return getSipSession().addCaps(name, value);
	}

	public boolean setSigCompId(String compId) {
		return compId == null || getSipSession().addSigCompCompartment(compId);
	}

	public boolean setToUri(String uri) {
		toUri = uri;
		if (remotePartyUri == null) {
			remotePartyUri = uri;
		}
		return getSipSession().setToUri(uri);
	}

	public String getToUri() {
		return toUri;
	}

	public boolean setLocalPartyUri(String uri) {
		return getSipSession().setFromUri(uri);
	}

	protected void notifySessionChanged(Object session) {
		setChanged();
		notifyObservers(session);
	}

	public void release() {
		final SipSession session = getSipSession();
		if (session != null) {
			session.delete();
		}
	}
}
