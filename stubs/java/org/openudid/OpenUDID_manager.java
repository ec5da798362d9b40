// Stand-in for OpenUDID (open device id library): sync() makes a random device id once, keeps it in SharedPreferences, and getOpenUDID() returns it.
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public final class OpenUDID_manager {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static String openUDID;

    private OpenUDID_manager() {
    }

    /** Loads the stored id, or makes and stores a new one (16 hex digits). */
    public static synchronized void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_KEY, null);
        if (id == null || id.isEmpty()) {
            id = String.format("%016x", new SecureRandom().nextLong());
            prefs.edit().putString(PREF_KEY, id).commit();
        }
        openUDID = id;
    }

    /** The device id, or null until sync has run. */
    public static synchronized String getOpenUDID() {
        return openUDID;
    }
}
