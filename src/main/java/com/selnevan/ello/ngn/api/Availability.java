package com.selnevan.ello.ngn.api;

/**
 * Shared base interface: the engine starts and stops every service below through it.
 */
public interface Availability {
    boolean start();
    boolean stop();
}
