/*
 * Process-wide LRU cache of decoded bitmaps keyed by URL. Sizes are counted in kilobytes, and the
 * least recently used images are evicted once the total exceeds an eighth of the heap limit.
 */
package com.alrelix.protocol;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 주소별 이미지 메모리 캐시 (최대 메모리의 1/8).
 */
public class BitmapCache {

    private static BitmapCache instance = null;

    private final LruCache<String, Bitmap> cache;

    private BitmapCache() {
        // With a 256 MB heap limit this gives 262144 KB / 8 = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Must use the same KB unit as maxKb. A 100x100 ARGB_8888 bitmap is 40000 bytes,
                // which counts as 39.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public Bitmap getBitmap(String url) {
        return url == null ? null : cache.get(url);
    }

    public void putBitmap(String url, Bitmap bitmap) {
        // Null keys and values are skipped because LruCache rejects them.
        if (url != null && bitmap != null) {
            cache.put(url, bitmap);
        }
    }
}
