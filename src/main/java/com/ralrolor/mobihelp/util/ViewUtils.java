/*
 * Null-safe helpers that set a view VISIBLE or GONE, so hidden views take no layout space.
 */
package com.ralrolor.mobihelp.util;

import android.view.View;

public class ViewUtils {
	
	public static void show(View v) {
		if (v != null)
			v.setVisibility(View.VISIBLE);
	}
	
	public static void hide(View v) {
		if (v != null)
			v.setVisibility(View.GONE);
	}

}
