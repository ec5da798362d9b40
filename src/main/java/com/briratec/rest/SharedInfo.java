/*
 * Wraps the private SharedPreferences file named by ServerConstants.USER. The tile configuration
 * is stored as JSON array text and parsed back when read. The enabled-features string is returned
 * just as it was stored.
 */
package com.briratec.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class SharedInfo {
    private final static String TAG = "SharedInfo";
    private SharedPreferences mPrefs;

    public SharedInfo(Context context) {
        mPrefs = context.getSharedPreferences(ServerConstants.USER, Context.MODE_PRIVATE);
    }

    public void putTileConfiguration(Context context,  JSONArray response) {
        mPrefs.edit().putString(ServerConstants.TILES_CONFIGURATION, response.toString()).apply();
    }

    /**
     * Returns null both when nothing is stored and when the stored text fails to parse; a parse
     * error is only logged.
     */
    public JSONArray getTileConfiguration() {
        JSONArray retval = null;
        final String json = mPrefs.getString(ServerConstants.TILES_CONFIGURATION, null);
        if(json != null) {
            try{
                retval = new JSONArray(json);
            } catch (JSONException je) {
               Log.e(TAG, "problem fetching tile config", je);
            }
        }

        return retval;
    }

    public String getEnabledFeaturesJson(Context context) {
        final String retVal = mPrefs.getString(ServerConstants.FEATURES, null);
        return retVal;
    }


}
