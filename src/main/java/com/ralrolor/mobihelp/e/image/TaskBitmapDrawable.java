/*
 * A BitmapDrawable that also holds a weak link to the ImageLoadTask loading into its view. This
 * lets the task for a view be looked up from its drawable.
 */
package com.ralrolor.mobihelp.e.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class TaskBitmapDrawable extends BitmapDrawable {
	private final WeakReference<ImageLoadTask> taskRef;
	
	public TaskBitmapDrawable(Resources res, Bitmap bitmap, ImageLoadTask task) {
		super(res, bitmap);
		taskRef = new WeakReference<ImageLoadTask>(task);
	}
	
	public ImageLoadTask getTask() {
		// Null once the task has been garbage collected.
		return taskRef.get();
	}

}
