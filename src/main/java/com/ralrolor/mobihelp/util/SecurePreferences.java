package com.ralrolor.mobihelp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The help desk's settings file, with every key and value stored AES-encrypted and Base64-encoded.
 * Encryption is deterministic, so an encrypted key finds its entry again. The key is derived from
 * the package name and the device's ANDROID_ID.
 */
public class SecurePreferences {

	static SharedPreferences sharedPreferences;
	private static SecretKeySpec secretKey;

	public SecurePreferences(Context context) {
		// Taken again for each instance, so the statics always follow the current app's files.
		sharedPreferences = context.getSharedPreferences("mobihelp_secure_prefs", Context.MODE_PRIVATE);
		secretKey = deriveKey(context.getPackageName()
				+ ":" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	private static SecretKeySpec deriveKey(String seed) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(Constants.UTF8));
			return new SecretKeySpec(digest, 0, 16, "AES");
		} catch (Exception e) {
			throw new IllegalStateException("No key for secure preferences", e);
		}
	}

	static String encrypt(String value) {
		if (value == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			return Base64.encodeToString(cipher.doFinal(value.getBytes(Constants.UTF8)), Base64Encoder.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	static String decrypt(String value) {
		if (value == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			return new String(cipher.doFinal(Base64.decode(value, Base64Encoder.NO_WRAP)), Constants.UTF8);
		} catch (Exception e) {
			// A value written under another key can't be read back; it reads as missing.
			Log.e("MOBIHELP", "Failed to decrypt a stored setting", e);
			return null;
		}
	}

	public boolean contains(String key) {
		return sharedPreferences.contains(encrypt(key));
	}

	public String getString(String key, String defValue) {
		String value = decrypt(sharedPreferences.getString(encrypt(key), null));
		return value != null ? value : defValue;
	}

	public boolean getBoolean(String key, boolean defValue) {
		String value = getString(key, null);
		return value != null ? Boolean.parseBoolean(value) : defValue;
	}

	public int getInt(String key, int defValue) {
		String value = getString(key, null);
		try {
			return value != null ? Integer.parseInt(value) : defValue;
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public SecurePrefsEditor edit() {
		return new SecurePrefsEditor();
	}
}
