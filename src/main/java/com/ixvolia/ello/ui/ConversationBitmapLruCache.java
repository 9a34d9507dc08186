/*
 * Keeps up to 25 bitmaps keyed by integer, evicting whichever was least recently accessed.
 */
package com.ixvolia.ello.ui;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmap LRU Cache
 */
final class ConversationBitmapLruCache extends LinkedHashMap<Integer, Bitmap> {

    final ConversationAdapter conversationAdapter;

    ConversationBitmapLruCache(ConversationAdapter conversationAdapter) {
        // Access order (true) moves read entries to the end, so adding a 26th entry removes the
        // eldest.
        super(10, 1.0F, true);
        this.conversationAdapter  = conversationAdapter;
    }

    @Override
    protected final boolean removeEldestEntry(Map.Entry paramEntry) {
        if (size() > 25) {
            return true;
        } else {
            return false;
        }
    }

}
