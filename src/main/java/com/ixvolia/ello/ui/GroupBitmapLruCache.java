package com.ixvolia.ello.ui;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered, so each read refreshes an entry. When a put would leave 26 entries, the least
 * recently used one is dropped, capping the cache at 25.
 */
final class GroupBitmapLruCache extends
        LinkedHashMap<Integer, Bitmap> {

    final GroupConversationDetailAdapter adapter;

    GroupBitmapLruCache(GroupConversationDetailAdapter parent) {
        // initial size, load factor, and whether access order is true or not
        super(10, 1f, true);
        adapter = parent;
    }

    @Override
    protected final boolean removeEldestEntry(Map.Entry entry) {
        return size() > 25;
    }
}
