package com.selnevan.ello.ngn.api;

/**
 * Shared base interface: every service below reports active and enabled state through it.
 */
public interface Availability {
    boolean isActive();
    boolean isEnabled();
}
