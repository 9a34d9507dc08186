package com.selnevan.ello.ngn.utils;

/**
 * A callback the contact and call log services can be given to hear of loads and changes.
 */
public interface Observable<T> {
}
