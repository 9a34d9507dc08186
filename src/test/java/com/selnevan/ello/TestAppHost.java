package com.selnevan.ello;

import com.selnevan.ello.analytics.CallRecord;
import com.selnevan.ello.ui.util.AppLibRegistry;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * The host app's side of AppLibRegistry, which the UI layer hands in on a phone: for the engine's
 * tests a host whose carrier is capable, lets the app register and whose SIM is valid, and that
 * does nothing else.
 */
public final class TestAppHost
{
	private TestAppHost() {
	}

	public static void install() {
		AppLibRegistry.setAppHost(new CarrierRules() {
			@Override public boolean register() { return false; }
			@Override public void disconnect() { }
			@Override public boolean isActive() { return false; }
			// 0: the carrier's rules let the app register.
			@Override public int getState() { return 0; }
			@Override public boolean isReady() { return false; }
			@Override public boolean isEnabled() { return false; }
			@Override public boolean isRoaming() { return false; }
			@Override public boolean isSpecialNumber(String number) { return false; }
			@Override public boolean canSendTo(String phoneNumber) { return false; }
			@Override public void sendRequest(String message, int reason, CallRecord.CallDirection direction) { }
			@Override public void recordCall(long callId, String reason, int packetLoss, int jitter) { }
			@Override public String getCarrierName() { return ""; }
			@Override public String getDomain() { return ""; }
			@Override public String getAuthName() { return ""; }
			@Override public String getPassword() { return ""; }
			@Override public String getSipUri() { return ""; }
			@Override public String getDeviceId() { return ""; }
			@Override public String getSimSerial() { return ""; }
			@Override public String getPhoneNumber() { return ""; }
			@Override public String getMccMnc() { return ""; }
			@Override public void start() { }
			@Override public boolean isWifiCallEnabled() { return true; }
		});
		AppLibRegistry.register((AppLibRegistry.AppLibInterface) Proxy.newProxyInstance(
				AppLibRegistry.AppLibInterface.class.getClassLoader(),
				new Class<?>[] { AppLibRegistry.AppLibInterface.class }, (proxy, method, args) -> {
					if (method.isDefault()) {
						return InvocationHandler.invokeDefault(proxy, method, args);
					}
					Class<?> type = method.getReturnType();
					if (type == boolean.class) {
						// isOnline: the carrier is capable; isInitialized: the SIM is valid.
						return method.getName().equals("isOnline") || method.getName().equals("isInitialized");
					} else if (type == int.class) {
						return 0;
					} else if (type == long.class) {
						return 0L;
					} else if (type == String.class) {
						return "";
					}
					return null;
				}));
	}
}
