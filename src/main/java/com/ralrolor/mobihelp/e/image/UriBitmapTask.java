/*
 * Loads a picture chosen by URI on a background thread. It saves a compressed copy and decodes a
 * bitmap bounded by the screen size, then reports the bitmap and the saved path to a weakly held
 * listener. The listener gets a failure when either the bitmap or the path is missing.
 */
package com.ralrolor.mobihelp.e.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.ralrolor.mobihelp.util.MobihelpUtils;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

public class UriBitmapTask extends AsyncTask<String, Void, Bitmap>{
	
	private final WeakReference<BitmapLoadListener> callbackRef;
	private String filePath;
	private final Context appContext;
	
	public UriBitmapTask(Context context,BitmapLoadListener listener) {
		super();
		// The application context keeps the task from holding an activity.
		this.appContext = context.getApplicationContext();
		this.callbackRef = new WeakReference<BitmapLoadListener>(listener);
	}
	
	protected Bitmap loadBitmap(String... uris) {
		// Reads only the first string, so an empty array throws here.
		final Uri originalFileUri = Uri.parse(uris[0]);
		Bitmap bitmap = null;
		try {
			filePath = ImageUtils.compressAndSave(appContext, originalFileUri);
			// Leaves 100 dp of the screen height free: if dpToPx gives 300 on a 1920-pixel
			// display, the limit is 1620.
			final int maxHeight = MobihelpUtils.getDisplayHeight(appContext) - MobihelpUtils.dpToPx(appContext, 100);
			final int maxWidth =  MobihelpUtils.getDisplayWidth(appContext);		
			// Decodes from the original URI, not from the saved copy.
			bitmap = ImageUtils.decodeSampledBitmap(appContext, originalFileUri, maxWidth, maxHeight);
		} catch (FileNotFoundException fne) {
			Log.e("MOBIHELP_WARNING", "FileNotFoundException at " + filePath,
					fne);
		}
		return bitmap;
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		return loadBitmap(params);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if (callbackRef != null) {
			final BitmapLoadListener listener = callbackRef.get();
			// If the listener has been collected, the result is dropped without any callback.
			if (listener == null) {
				return;
			}
			// filePath stays null when compressAndSave throws, so that case reports failure even
			// without a bitmap check.
			if (null == result || null == filePath) {
				listener.onImageLoadFailed();
			} else {
				listener.onImageLoaded(result, filePath);
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before doInBackground, so the path always starts unset.
		filePath = null;
	}

}
