package com.selnevan.ello.ngn.utils;

/**
 * Tells whether an item is wanted.
 */
public interface Filter {
    boolean accept(Object item);
}
