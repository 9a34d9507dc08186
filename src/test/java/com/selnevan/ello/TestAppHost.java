package com.selnevan.ello;

import com.selnevan.ello.ui.util.AppLibRegistry;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * The host app's side of AppLibRegistry, which the UI layer hands in on a phone: for the engine's
 * tests a host whose carrier is capable and whose SIM is valid, and that does nothing else.
 */
public final class TestAppHost
{
	private TestAppHost() {
	}

	public static void install() {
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
