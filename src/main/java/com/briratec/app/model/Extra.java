/*
 * Holds loosely typed values and nested Extra objects under string keys in two separate maps, with
 * typed getters that fall back to a default.
 */
package com.briratec.app.model;

import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;

public class Extra implements Serializable {

    private static final String TAG = "Extra";
    private final HashMap<String, Object> values = new HashMap<>();
    private final HashMap<String, Extra> extras = new HashMap<>();

    /**
     * Returns the previous value for the key, or null if there was none.
     */
    public Object putValue(String key, Object value) {
        return values.put(key, value);
    }

    public Extra putExtra(String key, Extra value) {
        return extras.put(key, value);
    }

    /**
     * A key that is present with a null Extra returns null rather than the default.
     */
    public Extra getExtra(String key, Extra defaultValue) {
        if (extras.containsKey(key)) {
            return extras.get(key);
        }
        return defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        return getValue(Integer.class, key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return getValue(Long.class, key, defaultValue);
    }

    public double getDouble(String key, double defaultValue) {
        return getValue(Double.class, key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return getValue(String.class, key, defaultValue);
    }

    /**
     * The stored object must be of the requested boxed type. An Integer read through getLong fails
     * the cast, is logged and yields the default.
     */
    private <T> T getValue(Class<T> type, String key, T defaultValue) {
        T ret;
        if (values.containsKey(key)) {
            try {
                ret = type.cast(values.get(key));
            } catch (ClassCastException e) {
                Log.e(TAG, "exception in getValue()", e);
                ret = defaultValue;
            }
        } else {
            ret = defaultValue;
        }
        return ret;
    }
}
