package com.selnevan.ello.activation;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts any host name; HttpUtil uses it when the DISABLE_HOSTNAME_VERIFY setting asks for it.
 */
public final class PermissiveHostnameVerifier implements HostnameVerifier
{
	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
