/*
 * Unchecked exception that ReflectionUtils uses to carry a reflection failure as its cause.
 */
package com.selnevan.ello.device;

public final class ReflectionException extends RuntimeException {
	public ReflectionException() {
		super();
	}

	public ReflectionException(String message, Throwable cause) {
		super(message, cause);
	}

	public ReflectionException(Throwable cause) {
		super(cause);
	}
}
