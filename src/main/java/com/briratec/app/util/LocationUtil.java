/*
 * Reads the device locale as a hyphenated tag and checks whether any location provider is switched
 * on in system settings.
 */
package com.briratec.app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.TextUtils;

public class LocationUtil {

    public static String getLocale(Context mContext) {
        Resources res = mContext.getResources();
        Configuration conf = res.getConfiguration();
        // Locale.toString joins its parts with underscores, so swapping them turns en_US into
        // en-US.
        return conf.locale.toString().replace('_', '-');
    }

    public static boolean isLocationEnabled(Context context) {
        String locationProviders = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // A null or empty provider list means location is off.
        return !TextUtils.isEmpty(locationProviders);
    }
}
