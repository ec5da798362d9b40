/*
 * An LRU cache for BitmapCache that weighs each bitmap by the size ImageUtils reports, so the
 * limit is total size rather than entry count.
 */
package com.ralrolor.mobihelp.e.image;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

class BitmapLruCache extends LruCache<String, Bitmap> {
	final BitmapCache cache;

	BitmapLruCache(BitmapCache cache, int cacheSize) {
		super(cacheSize);
		this.cache = cache;
	}

	protected int bitmapSize(String key,Bitmap bitmap) {
		return ImageUtils.getBitmapSizeKb(bitmap);
	}
	
	/**
	 * LruCache calls this on each insert and removal to keep its running total.
	 */
	@Override
	protected int sizeOf(String key, Bitmap  value) {
		return bitmapSize(key, value);
	}
}
