/*
 * Stand-in for the contacts library's item merger, which is not served by any registry: only the
 * interface that list items implement to say whether two of them show the same data.
 */
package com.ixvolia.android.contacts.common;

public final class ItemMerger {
    private ItemMerger() {
    }

    public interface Mergeable {
        boolean shouldMergeWith(Object other);
    }
}
