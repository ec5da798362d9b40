/*
 * Holds firmware settings (currently only the affirmations flag) and serializes them, together
 * with a firmware version and heart-rate mode, into the request body shape
 * {"data":{"id","type","attributes"}}. Instances are immutable, so changes go through edit(),
 * which returns a Builder preloaded with the current value, and then build().
 */
package com.briratec.rest.data;

import android.util.Log;

import com.briratec.sdk.data.HeartRateMode;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FwSettings implements Serializable {
    private static final String TAG = "FwSettings";
    /**
     * The initializer value is always overwritten by the constructor. Because the Builder default
     * is false, build() without a call to affirmations() yields false.
     */
    private boolean affirmationsEnabled = true;


    private FwSettings(Builder builder) {
        affirmationsEnabled = builder.affirmations;
    }


    public boolean isAffirmationsEnabled() {
        return affirmationsEnabled;
    }


    /**
     * Returns null if a put fails. hrMode must not be null, since its serviceName() is called
     * unconditionally.
     */
    public JSONObject toJson(String firmwareVersion, HeartRateMode hrMode) {
        JSONObject data = new JSONObject();

        try {
            data.put("id", firmwareVersion);
            data.put("type", "firmwareSettings");
            JSONObject attributes = new JSONObject();
            attributes.put("heartrateMode", hrMode.serviceName());
            attributes.put("affirmationsOn", affirmationsEnabled);
            data.put("attributes", attributes);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", data);
            return jsonObject;
        } catch ( JSONException e) {
            Log.e(TAG, "", e);
        }

        return null;
    }


    /**
     * Seeds the builder with the current flag, so edit().build() produces an equal copy.
     */
    public Builder edit() {
        return new Builder()
                .affirmations(affirmationsEnabled);
    }


    public static class Builder {
        private boolean affirmations = false;


        public Builder affirmations(boolean enable) {
            affirmations = enable;
            return this;
        }

        public FwSettings build() {
            return new FwSettings(this);
        }
    }
}
