/*
 * Bitmap LRU cache whose maxSize is a kilobyte budget, not an entry count.
 */
package com.ixvolia.ello.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

final class KilobyteBitmapLruCache extends LruCache {
  KilobyteBitmapLruCache(int maxSize) {
    super(maxSize);
  }

  // size in kilobytes
  @Override protected final int sizeOf(Object key, Object value) {
    // Integer division floors, so bitmaps under 1,024 bytes count as 0.
    return ((Bitmap) value).getByteCount() / 1024;
  }
}
