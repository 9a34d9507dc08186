package com.selnevan.ello.rssi.reflect;

import com.selnevan.ello.device.ReflectionException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection over hidden platform classes for the RSSI monitor.
 */
public final class ReflectionUtils
{
	private ReflectionUtils() {
	}

	public static Class<?> findClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new ReflectionException(e);
		}
	}

	public static Method getMethod(Class<?> clz, String name, Class<?>... parameterTypes) {
		try {
			return clz.getMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			throw new ReflectionException(e);
		}
	}

	public static Object getFieldValue(Class<?> clz, Object target, String name) {
		try {
			Field field = clz.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new ReflectionException(e);
		}
	}
}
