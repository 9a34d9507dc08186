/*
 * Mutable holder of SIP account and session settings, filled through setters and read back through
 * getters. Unset fields keep Java's defaults of null, zero and false. Every setter stores its
 * argument as given, except setSipAddress, which may add a scheme prefix.
 */
package com.selnevan.ello.ngn.sip;

public final class SessionConfig {
	private String displayName;
	private String userName;
	private String password;
	private String remoteUri;
	private String proxy;
	private String outboundProxy;
	private String alias;
	private String realm;
	private String identity;
	private String sipAddress;
	private String transport;
	private String description;
	private int port;
	private int expires;
	private int keepAliveInterval;
	private int retryCount;
	private boolean secure;
	private boolean chatEnabled; // Chat-Feature
	private boolean mmtelEnabled;
	private boolean ipcallEnabled;
	
	/**
	 * Each getter returns exactly what the matching setter stored, or the field's default if that
	 * setter was never called.
	 */
	public final String getDisplayName() {
		return displayName;
	}
	public final void setExpires(int expires) {
		this.expires = expires;
	}
	public final void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public final void setChatEnabled(boolean isChatenabled) {
		chatEnabled = isChatenabled;
	}

	public final String getRemoteUri() {
		return remoteUri;
	}
	
	public final void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	public final void setRemoteUri(String remoteUri) {
		this.remoteUri = remoteUri;
	}
	
	public final void setMmtelEnabled(boolean isMmtelEnabled) {
		mmtelEnabled = isMmtelEnabled;
	}
	
	public final String getSipAddress() {
		return sipAddress;
	}
	public final void setPort(int port) {
		this.port = port;
	}
	/**
	 * Prefixes "sip:" when the value has no colon: "user@host" becomes "sip:user@host", while
	 * "sip:user@host" or "tel:123" is kept as is. Null is stored as null.
	 */
	public final void setSipAddress(String sipAddress) {
		this.sipAddress = sipAddress;
		// The check reads this.sipAddress, which equals the argument at this point.
		if(sipAddress != null && this.sipAddress.contains(":") == false) {
			this.sipAddress = "sip:" + this.sipAddress;
		}
	}
	public final void setIpcallEnabled(boolean isIpcallEnabled) {
		ipcallEnabled = isIpcallEnabled;
	}
	public final String getUserName() {
		return userName;
	}
	public final void setKeepAliveInterval(int keepAliveInterval) {
		this.keepAliveInterval = keepAliveInterval;
	}
	public final void setUserName(String userName) {
		this.userName = userName;
	}
	public final void setSecure(boolean secure) {
		this.secure = secure;
	}
	public final int getExpires() {
		return expires;
	}
	public final void setRealm(String realm) {
		this.realm = realm;
	}
	public final String getRealm() {
		return realm;
	}
	public final void setDescription(String description) {
		this.description = description;
	}
	public final int getRetryCount() {
		return retryCount;
	}
	public final void setAlias(String alias) {
		this.alias = alias;
	}
	public final String getAlias() {
		return alias;
	}
	/**
	 * The password is kept in a String field and returned unchanged by getPassword.
	 */
	public final void setPassword(String password) {
		this.password = password;
	}
	public final int getPort() {
		return port;
	}
	public final void setTransport(String transport) {
		this.transport = transport;
	}
	public final int getKeepAliveInterval() {
		return keepAliveInterval;
	}
	public final void setProxy(String proxy) {
		this.proxy = proxy;
	}
	public final String getDescription() {
		return description;
	}
	public final void setOutboundProxy(String outboundProxy) {
		this.outboundProxy = outboundProxy;
	}
	public final String getPassword() {
		return password;
	}
	public final void setIdentity(String identity) {
		this.identity = identity;
	}
	public final String getTransport() {
		return transport;
	}
	public final String getProxy() {
		return proxy;
	}
	public final String getOutboundProxy() {
		return outboundProxy;
	}
	public final String getIdentity() {
		return identity;
	}
	public final boolean isSecure() {
		return secure;
	}
}
