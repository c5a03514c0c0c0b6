/*
 * Holds one process-wide LruCache of marker bitmaps under string keys. Sizes are counted in KB, so
 * the capacity set in the constructor and sizeOf use the same unit. Keys can be dropped one at a
 * time by prefix, or all at once.
 */
package com.solvavia.tracker.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Marker icon bitmaps kept in memory, up to an eighth of the heap, least recently used first out.
 */
public class MarkerIconCache {

    /**
     * Created eagerly at class load, so instance() never returns null.
     */
    private static final MarkerIconCache instance = new MarkerIconCache();

    private final LruCache<String, Bitmap> mMemoryCache;

    private MarkerIconCache() {
        // E.g. a 256 MB heap limit gives 262144 KB / 8 = 32768 KB of cache.
        int cacheSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Bitmaps under 1 KB count as 0 and so never push others out.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static MarkerIconCache instance() {
        return instance;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        // null on a miss. A hit marks the entry as most recently used.
        return mMemoryCache.get(key);
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // The same key replaces the old bitmap; adding past capacity evicts the least recently
        // used entries.
        mMemoryCache.put(key, bitmap);
    }

    /**
     * Drops every bitmap whose key starts with keyPrefix.
     */
    public void removeImageCache(String keyPrefix) {
        // A snapshot is iterated so that entries can be removed from the cache during the loop.
        for (String key : mMemoryCache.snapshot().keySet()) {
            if (key.startsWith(keyPrefix))
                mMemoryCache.remove(key);
        }
    }

    public void clear() {
        mMemoryCache.evictAll();
    }
}
