/*
 * Checked exception that carries only a text message back to its caller.
 */
package com.selnevan.ello.analytics;

@SuppressWarnings("serial")
final public class AnalyticsException extends Exception{
	public AnalyticsException(String message) {
        super(message);
    }  
}
