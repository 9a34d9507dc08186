package com.selnevan.ello.ngn.utils;

import java.util.Collection;

/**
 * Finds items (contacts, numbers) that a filter accepts.
 */
public final class ContactFinder {

    private ContactFinder() {
    }

    /** The first item the filter accepts, or null. */
    public static <T> T findFirst(Collection<T> items, Filter filter) {
        if (items == null) {
            return null;
        }
        for (T item : items) {
            if (filter.accept(item)) {
                return item;
            }
        }
        return null;
    }

    public static <T> T findMatch(Collection<T> items, Filter filter) {
        return findFirst(items, filter);
    }
}
