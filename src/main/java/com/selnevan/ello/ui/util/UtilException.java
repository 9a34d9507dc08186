/*
 * Checked exception for this package, with or without a message.
 */
package com.selnevan.ello.ui.util;

public final class UtilException extends Exception
{
	public UtilException() { super(); }
	public UtilException(String message) { super(message); }
}
