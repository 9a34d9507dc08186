/*
 * Looks up a declared method by name and parameter types, makes it accessible, and wraps lookup
 * failures in ReflectionException with the original as cause.
 */
package com.selnevan.ello.device;

import android.text.TextUtils;

import java.lang.reflect.Method;

public final class ReflectionUtils {

  /**
   * Java picks this overload over the varargs one when exactly one Class argument is passed.
   */
  public static Method getDeclaredMethod(Class<?> clz, String methodName,
      Class<?> parameterType) {
    // Bad input throws IllegalArgumentException outside the try, so it is not wrapped;
    // TextUtils.isEmpty rejects both a null and an empty name.
    if (clz == null || TextUtils.isEmpty(methodName) || parameterType == null) {
      throw new IllegalArgumentException();
    } else {
      Method method = null;
      try {
        method = clz.getDeclaredMethod(methodName, parameterType);
        method.setAccessible(true);
        return method;
      } catch (Exception ex) {
        throw new ReflectionException("Can't get Declared Method", ex);
      }
    }

  }

  public static Method getDeclaredMethod(Class<?> clz, String methodName,
      Class<?>... classes) {
    // Calling with no parameter types passes an empty array, not null, so zero-argument methods
    // can still be found.
    if (clz == null || TextUtils.isEmpty(methodName) || classes == null) {
      throw new IllegalArgumentException();
    } else {
      Method method = null;
      try {
        method = clz.getDeclaredMethod(methodName, classes);
        method.setAccessible(true);
        return method;
      } catch (Exception ex) {
        throw new ReflectionException("Can't get Declared Method", ex);
      }
    }
  }

}
