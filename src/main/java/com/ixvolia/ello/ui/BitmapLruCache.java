/*
 * Keeps at most six bitmaps keyed by integer and evicts the least recently accessed one when a put
 * passes six.
 */
package com.ixvolia.ello.ui;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

final class BitmapLruCache extends LinkedHashMap<Integer, Bitmap> {

    BitmapLruCache(SearchResultAdapter object) {
        super(10, 1.0F, true);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry entry) {
        return size() > 6;
    }
}
