/*
 * Caches bitmaps by string key in a memory-bounded LRU cache sized to a quarter of the heap. The
 * first bitmap stored for a key is kept until it is evicted.
 */
package com.ralrolor.mobihelp.e.image;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCache {
	
	private final LruCache lruCache;

	public BitmapCache () {
		this.lruCache = new BitmapLruCache(this,computeCacheSize());
	}
	
	// A quarter of the maximum heap, in kilobytes
	private int computeCacheSize() {
		// With a 64 MB maximum heap, 65536 KB divided by 4 gives a 16384 KB budget.
		final int maxMemK = (int) (Runtime.getRuntime().maxMemory() / 1024);
		return maxMemK / 4;
	}
	
	public void put(String key,Bitmap bitmap) {
		// Stores only when the key is absent, so a later bitmap never replaces a cached one.
		if(null == get(key)) {
			if(lruCache != null) {
				lruCache.put(key, bitmap);	
			}
		}
	}
	
	public Bitmap get(String key) {
		if(lruCache != null)
			return (Bitmap) lruCache.get(key);
		return null;
	}
	
	public void evictAll() {
		if(lruCache != null) {
			lruCache.evictAll();
		}
	}
}
