package com.ralrolor.mobihelp.util;

import android.os.Build;

/**
 * Platform checks for calls that differ by Android version.
 */
public class FeatureFlags {

	public static boolean isHoneycombMr1OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	// WebView.onPause and onResume are public from Honeycomb on.
	public static boolean isWebViewPauseSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	// Before Honeycomb the web view can only be paused through its hidden onPause.
	public static boolean isLegacyWebViewPauseSupported() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}
}
