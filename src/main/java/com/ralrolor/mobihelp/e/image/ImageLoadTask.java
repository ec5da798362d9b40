/*
 * Decodes an image from a path on a background thread, scaled by a target size, and puts it in the
 * shared BitmapCache under that path. On the UI thread it sets the bitmap on the view only if the
 * task is not cancelled and ImageUtils still links that view to this same task. This stops a
 * recycled view from showing an older load's image.
 */
package com.ralrolor.mobihelp.e.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap>{
	private String url;
	/**
	 * Held weakly so a pending task does not keep a discarded view alive.
	 */
	private final WeakReference<ImageView> imageViewRef;
	private final int targetSize;
	private final Context context;
	private final BitmapCache cache;
	
	public ImageLoadTask(Context context,BitmapCache cache,ImageView imageView, int targetSize)
	{
		super();
		this.context = context;
		this.targetSize = targetSize;
		this.cache = cache;
		this.imageViewRef = new WeakReference<ImageView>(imageView);		
	}
	
	public String getUrl() {
		return url;
	}

	/**
	 * Uses only the first string and returns null when none is given. The path is kept so getUrl
	 * can tell which image this task loads.
	 */
	protected Bitmap loadImage(String... urls) {
		if(urls.length < 1)
			return null;
		
		url = urls[0];
		final Bitmap bitmap = ImageUtils.decodeScaledFile(context,url, targetSize);			
		cache.put(url, bitmap);
		return bitmap;
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		return loadImage(params);
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		// A cancelled task still reaches here, and its bitmap is dropped.
		if (isCancelled()) {
			result = null;
		}
		if (imageViewRef != null && result != null) {
			final ImageView imageView = imageViewRef.get();
			final ImageLoadTask mediaTask = ImageUtils.getImageLoadTask(imageView);
			// Change bitmap only if this task is still associated with the view
			if (this == mediaTask && imageView != null) {
				imageView.setImageBitmap(result);
			}
		}
	}

}
