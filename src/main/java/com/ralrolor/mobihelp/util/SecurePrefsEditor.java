/*
 * Wraps the editor of SecurePreferences.sharedPreferences and turns every typed value into text
 * with toString before it is stored. Booleans, floats, ints and longs therefore come back as
 * strings, and code reading them must decrypt and parse them to the original type.
 */
package com.ralrolor.mobihelp.util;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/**
 * Editor that stores every key and value as an encrypted string.
 */
public class SecurePrefsEditor implements SharedPreferences.Editor {

	private SharedPreferences.Editor editor;

	/**
	 * Takes the editor at construction, so SecurePreferences.sharedPreferences must already be
	 * set. Each edit method returns this, so chained calls keep encrypting.
	 */
	SecurePrefsEditor() {
		editor = SecurePreferences.sharedPreferences.edit();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void apply() {
		// Below API 9 apply falls back to the synchronous commit and drops its boolean result.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			commit();
		} else {
			editor.apply();
		}
	}

	@Override
	public SharedPreferences.Editor clear() {
		editor.clear();
		return this;
	}

	@Override
	public boolean commit() {
		return editor.commit();
	}

	@Override
	public SharedPreferences.Editor putBoolean(String key, boolean value) {
		editor.putString(SecurePreferences.encrypt(key), SecurePreferences.encrypt(Boolean.toString(value)));
		return this;
	}

	@Override
	public SharedPreferences.Editor putFloat(String key, float value) {
		editor.putString(SecurePreferences.encrypt(key), SecurePreferences.encrypt(Float.toString(value)));
		return this;
	}

	@Override
	public SharedPreferences.Editor putInt(String key, int value) {
		editor.putString(SecurePreferences.encrypt(key), SecurePreferences.encrypt(Integer.toString(value)));
		return this;
	}

	@Override
	public SharedPreferences.Editor putLong(String key, long value) {
		editor.putString(SecurePreferences.encrypt(key), SecurePreferences.encrypt(Long.toString(value)));
		return this;
	}

	@Override
	public SharedPreferences.Editor putString(String key, String value) {
		editor.putString(SecurePreferences.encrypt(key), SecurePreferences.encrypt(value));
		return this;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
		// Each element is encrypted on its own. The set is then written under the encrypted key
		// with putStringSet, which needs API 11.
		Set<String> encryptedValues = new HashSet<String>(values.size());
		for (String value : values) {
			encryptedValues.add(SecurePreferences.encrypt(value));
		}
		editor.putStringSet(SecurePreferences.encrypt(key), encryptedValues);
		return this;
	}

	@Override
	public SharedPreferences.Editor remove(String key) {
		// The entry is found only if encrypt turns the key into the same string it did on put.
		editor.remove(SecurePreferences.encrypt(key));
		return this;
	}
}
