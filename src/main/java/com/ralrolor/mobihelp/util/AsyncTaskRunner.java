package com.ralrolor.mobihelp.util;

import android.os.AsyncTask;

/**
 * Runs the given Runnable on the main thread once the task completes, so a callback reaches the
 * app on its UI thread whichever thread started it.
 */
public class AsyncTaskRunner extends AsyncTask<Runnable, Void, Runnable> {

	@Override
	protected Runnable doInBackground(Runnable... runnables) {
		return runnables.length > 0 ? runnables[0] : null;
	}

	@Override
	protected void onPostExecute(Runnable runnable) {
		if (runnable != null) {
			runnable.run();
		}
	}
}
