/*
 * Marker interface that adds no members to the start and stop of Availability.
 */
package com.selnevan.ello.ngn.api;

public interface NgnMarker extends Availability {

}
