/*
 * Service that adds one query, isConfigured, to start and stop.
 */
package com.selnevan.ello.ngn.api;

public interface Toggleable extends Availability {
    boolean isConfigured();
}
