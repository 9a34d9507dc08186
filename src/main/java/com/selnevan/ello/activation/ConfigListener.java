/*
 * Declares an empty listener interface with no methods.
 */
package com.selnevan.ello.activation;

public interface ConfigListener {
}
