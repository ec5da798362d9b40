/*
 * Saves and loads chart data strings in the private "user" shared preferences, keyed by the name
 * of each ChartCacheType constant.
 */
package com.briratec.app.android.charts;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

class ChartCacheManager {

    private final SharedPreferences prefs;

    ChartCacheManager(Context context) {
        prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }


    public String loadDataString(ChartCacheType cacheType) {
        // Returns an empty string when nothing is stored for that key.
        return prefs.getString(cacheType.name(),"");
    }

    public void saveDataString(ChartCacheType cacheType, String dataString) {
        // A null string is ignored, leaving any earlier saved value in place; apply() writes
        // asynchronously.
        if (dataString != null) {
            prefs.edit().putString(cacheType.name(), dataString).apply();
            Log.d("ChartCacheManager", "Saved " + cacheType);
        }
    }
}
