/*
 * Checked exception that carries only a text message back to its caller.
 */
package com.selnevan.ello.analytics;

@SuppressWarnings("serial")
final public class RecordException extends Exception{
	public RecordException(String message) {
        super(message);
    }  
}
