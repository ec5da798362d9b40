package com.ralrolor.mobihelp.e.image;

import android.graphics.Bitmap;

/**
 * Told by UriBitmapTask whether a picked image was loaded, and where its compressed copy was
 * saved.
 */
public interface BitmapLoadListener {

	void onImageLoaded(Bitmap bitmap, String filePath);

	void onImageLoadFailed();
}
