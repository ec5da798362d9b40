/*
 * Base screen for the SDK that checks the host app's theme, optionally wraps the context and
 * guards layout inflation. attachBaseContext runs first: it wraps the new context with
 * CalligraphyContextWrapper.wrap, found through reflection, when that class is on the classpath.
 * onCreate then checks that the current theme defines all six icon attributes and falls back to
 * Theme.Mobihelp when it does not. setContentView closes the screen rather than throwing when
 * inflation fails. The home button goes up to a declared parent activity, or acts as back when
 * none is declared.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.InflateException;
import android.view.MenuItem;

import com.ralrolor.mobihelp.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BaseActionBarActivity extends AppCompatActivity {

	/**
	 * These are the icon attributes every theme used with the SDK must supply; a theme missing any
	 * of them triggers the fallback.
	 */
	private static final int[] themeAttributes = { R.attr.mh_ic_attach,
			R.attr.mh_ic_conversations, R.attr.mh_ic_menu_contact_us,
			R.attr.mh_ic_menu_search, R.attr.mh_ic_menu_submit,
			R.attr.mh_ic_send };

	private boolean isCalligraphyPresent() {
		try {
			Class calligraphyClass = Class
					.forName("uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper");
			return calligraphyClass != null;
		} catch (ClassNotFoundException e) {
		}
		return false;
	}

	private Class getCalligraphyClass() {
		try {
			Class calligraphyClass = Class
					.forName("uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper");
			return calligraphyClass;
		} catch (ClassNotFoundException e) {
		}
		return null;
	}

	private void applyThemeAttributes() {
		try {
			TypedArray typedArray = getTheme().obtainStyledAttributes(
					themeAttributes);
			// getIndexCount counts only the attributes the theme actually defines; a theme that
			// sets 5 of the 6 gives 5 < 6 and switches to the default theme.
			if (typedArray == null
					|| typedArray.getIndexCount() < themeAttributes.length) {
				setTheme(R.style.Theme_Mobihelp);
				Log.e("MOBIHELP_WARNING", "Error with the theme set for Mobihelp SDK, falling back to default theme (Theme.Mobihelp)."
												+ " If you use custom theme, this is very likely due to missing Mobihelp theme resources (mh_ic_*)");

			}
			typedArray.recycle();
		} catch (Exception e) {
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Looking the class up by name lets the SDK run without that font library; when the class
		// is absent the plain context is attached.
		if (isCalligraphyPresent()) {
			try {
				if (getCalligraphyClass() != null) {
					Method calligraphyWrap = getCalligraphyClass()
							.getMethod("wrap", Context.class);
					// wrap is static, so the class object passed as receiver is ignored; the
					// wrapped context replaces newBase for this activity.
					super.attachBaseContext((Context) calligraphyWrap.invoke(
							getCalligraphyClass(), newBase));
					return;
				}
			} catch (SecurityException e) {
				// Every reflection failure is only logged, and the code falls through to attach
				// the unwrapped context.
				Log.d("MOBIHELP_WARNING",e.getMessage(), e);
			} catch (NoSuchMethodException e) {
				Log.d("MOBIHELP_WARNING",e.getMessage(), e);
			} catch (IllegalAccessException e) {
				Log.d("MOBIHELP_WARNING",e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				Log.d("MOBIHELP_WARNING",e.getMessage(), e);
			} catch (InvocationTargetException e) {
				Log.d("MOBIHELP_WARNING",e.getMessage(), e);
			}
		}
		super.attachBaseContext(newBase);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme check runs before super.onCreate so that a fallback setTheme takes effect
		// before the window and its views are created.
		applyThemeAttributes();
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (NavUtils.getParentActivityName(this) != null)
				NavUtils.navigateUpFromSameTask(this);
			else
				onBackPressed();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void setContentView(int res) {
		try{
			super.setContentView(res);
		}catch(InflateException e){
			// An inflate failure closes the screen instead of propagating the exception, so a
			// caller checks isFinishing() before it uses any view.
			finish();
			Log.e("MOBIHELP_WARNING", "InflateException in MobihelpSDK : If you use custom theme, this is very likely due to missing/invalid Mobihelp theme resources (mh_ic_*)", e);
		}
	}

}
